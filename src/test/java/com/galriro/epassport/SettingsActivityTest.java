/*
 * Drives the settings screen under Robolectric, building a new activity whenever it must check
 * what survives reopening the screen. One test changes the three reading options and the host
 * field, then reopens the screen to find them restored and sending unlocked. The other clicks the
 * link buttons and reads the intents they start.
 */
package com.galriro.epassport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Read directly, so the test can check stored values without going through the views.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static CheckBox box(SettingsActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void settingsAreSavedAsTheyChangeAndRestored() {
        SettingsActivity settings = open();
        // No policy acceptance is stored yet, so sending must start disabled.
        assertFalse(box(settings, R.id.sendAfterReading).isEnabled());
        box(settings, R.id.readPersonalId).performClick();
        box(settings, R.id.pictureExtractId).performClick();
        box(settings, R.id.validityCheckId).performClick();
        ((EditText) settings.findViewById(R.id.editTextHostID)).setText("http://127.0.0.1:8080/");
        // Every default here is true, so this passes only if all three keys were written as false;
        // a key that was never written fails it.
        assertFalse(pref.getBoolean("ReadPersonal", true) || pref.getBoolean("ExtractPicture", true)
                || pref.getBoolean("ValidityCheck", true));

        // Once the policy is accepted, sending can be turned on.
        pref.edit().putBoolean("PrivacyPolicyAccepted", true).commit();
        // Built after the commit, so this screen sees the policy flag while it is set up.
        SettingsActivity again = open();
        assertFalse(box(again, R.id.readPersonalId).isChecked() || box(again, R.id.pictureExtractId).isChecked()
                || box(again, R.id.validityCheckId).isChecked());
        assertEquals("http://127.0.0.1:8080/", ((EditText) again.findViewById(R.id.editTextHostID)).getText().toString());
        assertTrue(box(again, R.id.sendAfterReading).isEnabled());
        box(again, R.id.sendAfterReading).performClick();
        // A fresh screen shows that the click was stored, not only drawn.
        assertTrue(box(open(), R.id.sendAfterReading).isChecked());
    }

    @Test
    public void buttonsOpenTheLinksAndBackReturns() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.btnViewUserManualId).performClick();
        // getNextStartedActivity hands out each started intent once, so each click's intent is
        // read right after that click.
        assertEquals("https://www.vendor.example/docs/reader-manual.pdf", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.btnViewPolicyId).performClick();
        assertEquals("https://www.vendor.example/privacy-policy/", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.btnViewPrivacyPolicy).performClick();
        assertTrue(settings.isFinishing());
    }
}
