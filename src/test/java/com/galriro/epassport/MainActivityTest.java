/*
 * Drives MainActivity and PrivacyPolicyActivity under Robolectric through clicks, toasts, dialogs
 * and started intents. Settings are shared with the app through the same preferences file, and
 * start() marks the privacy policy accepted so that the main screen comes up directly. The static
 * helpers phoneNfc and enterManually are reused by the passport reading tests. MainActivity's
 * static fields, such as device and the MRZ strings, carry results between screens and are checked
 * directly.
 */
package com.galriro.epassport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same file name and mode as the app, so values written here are what the activities read.
     */
    private final SharedPreferences pref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    private MainActivity start() {
        // Without this flag MainActivity opens the privacy policy first, as the first test shows.
        pref.edit().putBoolean("PrivacyPolicyAccepted", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean isChecked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Gives the phone NFC hardware, switched on or off. */
    static void phoneNfc(Context context, boolean enabled) {
        // Both steps are needed: the package feature makes a default adapter available, and its
        // shadow then sets whether it reports enabled.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(enabled);
    }

    /** Starts with manual MRZ input, fills the dialog and confirms; returns the activity that this started, if any. */
    static Intent enterManually(MainActivity main, String number, String birth, String expiry) {
        // Selecting manual MRZ before Start makes Start open the entry dialog instead of the
        // camera.
        click(main, R.id.manualMRZID);
        click(main, R.id.btnStartMainID);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passportNumInputId)).setText(number);
        ((EditText) dialog.findViewById(R.id.dobInputId)).setText(birth);
        ((EditText) dialog.findViewById(R.id.doeInputId)).setText(expiry);
        dialog.findViewById(R.id.btnConfirmManual).performClick();
        // Null when a length check refused the entry and only a toast was shown.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the app from its launcher entry, as the home screen does. */
    @Test
    public void firstStartShowsThePolicyAndAcceptRemembersIt() throws Exception {
        // Resolving the launcher entry checks that MainActivity is the app's entry point; the cast
        // below fails otherwise.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The policy is not yet accepted, so the first thing MainActivity starts is the privacy
        // policy.
        Intent policy = shadowOf(main).getNextStartedActivity();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        click(activity, R.id.btnAcceptPrivacyPolicy);
        assertTrue(activity.isFinishing());
        // The policy's result is delivered back by hand; after accepting, main keeps running.
        shadowOf(main).receiveResult(policy, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertFalse(main.isFinishing());

        // A fresh start opens nothing, so the acceptance was stored.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Clicks Decline on a thread of its own, since the question blocks it in a nested loop, and answers. */
    private PrivacyPolicyActivity declineAnswering(int which) throws Exception {
        // Kept so that the loop below waits for a new question rather than one left by an earlier
        // call.
        Dialog before = ShadowDialog.getLatestDialog();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        Thread decline = new Thread(() -> {
            // The dialog the click builds on this thread needs a Looper of its own.
            Looper.prepare();
            click(activity, R.id.btnDeclinePrivacyPolicy);
        });
        decline.start();
        AlertDialog dialog = null;
        // Polls every 10 ms until a new alert dialog has the wanted button; getButton stays null
        // until the dialog is shown.
        while (dialog == null || dialog == before || dialog.getButton(which) == null) {
            Thread.sleep(10);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Are you sure you wish to leave the app?", shadowOf(dialog).getMessage());
        dialog.getButton(which).performClick();
        // Waits up to 10 seconds for the click thread to leave its nested loop.
        decline.join(10000);
        return activity;
    }

    @Test
    public void declineLeavesOnYesAndStaysOnNo() throws Exception {
        // No keeps the policy screen open; Yes finishes it with EXIT set in its result.
        assertFalse(declineAnswering(DialogInterface.BUTTON_NEGATIVE).isFinishing());
        PrivacyPolicyActivity activity = declineAnswering(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXIT", false));
    }

    @Test
    public void backBeforeAcceptingLeavesTheApp() {
        // No start() here, so the policy is not accepted and shows first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent policy = shadowOf(main).getNextStartedActivity();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        activity.onBackPressed();
        // The result that back leaves makes main finish, which leaves the app.
        shadowOf(main).receiveResult(policy, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deviceAndMrzChoicesSurviveARestart() {
        MainActivity main = start();
        // The reader open controls stay hidden while the phone's NFC is the device.
        assertEquals(View.GONE, main.findViewById(R.id.readerOpenLayout).getVisibility());
        click(main, R.id.ufrRB);
        click(main, R.id.manualMRZID);
        // Each pair is a radio group, so choosing one unchecks the other.
        assertFalse(isChecked(main, R.id.androidRB) || isChecked(main, R.id.cameraMRZRB));

        // A new activity restores both choices from the saved settings.
        MainActivity again = start();
        assertEquals(1, MainActivity.device);
        assertTrue(isChecked(again, R.id.ufrRB) && !isChecked(again, R.id.androidRB));
        assertTrue(isChecked(again, R.id.manualMRZID) && !isChecked(again, R.id.cameraMRZRB));
        assertEquals(View.VISIBLE, again.findViewById(R.id.readerOpenLayout).getVisibility());

        click(again, R.id.androidRB);
        assertEquals(View.GONE, again.findViewById(R.id.readerOpenLayout).getVisibility());
        // Choosing the phone's NFC stores 0 under the NFC key.
        assertEquals(0, pref.getInt("NFC", -1));
    }

    @Test
    public void readerOpensPlainOrFromTheAdvancedFields() {
        MainActivity main = start();
        click(main, R.id.ufrRB);
        // With the advanced box off, opening is reported as successful.
        click(main, R.id.btnReaderOpen);
        assertEquals("Reader connected successfully", toast());

        click(main, R.id.checkBoxUseAdvanced);
        assertEquals(View.VISIBLE, main.findViewById(R.id.useAdvancedLayout).getVisibility());
        type(main, R.id.readerTypeET, "one");
        type(main, R.id.portNameET, "/dev/ttyUSB0");
        type(main, R.id.portInterfaceET, "T");
        // One advanced field left empty refuses the open before it is tried.
        click(main, R.id.btnReaderOpen);
        assertEquals("You have to fill all parameters for advanced Reader Open", toast());
        assertFalse(MainActivity.uFROpened);

        type(main, R.id.argET, "0");
        click(main, R.id.btnReaderOpen);
        // With all fields filled, a reader type of one is reported as not connected, while 1
        // connects.
        assertEquals("Reader not connected", toast());
        type(main, R.id.readerTypeET, "1");
        click(main, R.id.btnReaderOpen);
        assertEquals("Reader connected successfully", toast());
        assertTrue(MainActivity.uFROpened);
    }

    @Test
    public void startRefusesUntilTheReadingIsPossible() {
        // Reset, because the static flag may still be true from a test that opened the reader.
        MainActivity.uFROpened = false;
        pref.edit().putBoolean("ReadPersonal", false).putBoolean("ExtractPicture", false)
                .putBoolean("ValidityCheck", false).commit();
        // The checks run in order: something to read, then NFC on for the phone, then the reader
        // open for uFR.
        MainActivity main = start();
        click(main, R.id.btnStartMainID);
        assertEquals("No data selected for reading in Settings!", toast());

        pref.edit().putBoolean("ValidityCheck", true).commit();
        click(main, R.id.btnStartMainID);
        // The phone's NFC is not switched on in this test, so the phone device is refused.
        assertEquals("Please enable NFC", toast());

        click(main, R.id.ufrRB);
        click(main, R.id.manualMRZID);
        // Manual MRZ with uFR still needs the reader to be open first.
        click(main, R.id.btnStartMainID);
        assertEquals("Please open the reader first", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void manualEntryChecksTheLengthsThenStartsReading() {
        phoneNfc(context, false);
        MainActivity main = start();
        click(main, R.id.manualMRZID);
        click(main, R.id.btnStartMainID);
        // The NFC check comes before the dialog, so no dialog appears.
        assertEquals("Please enable NFC", toast());
        assertNull(ShadowDialog.getLatestDialog());

        phoneNfc(context, true);
        // An 8-character number, a 5-digit birth date and a 7-digit expiry are each refused with a
        // toast of their own; letters in the number are allowed.
        assertNull(enterManually(main, "L898902C", "740812", "341231"));
        assertEquals("Passport number must be 9 digits", toast());
        assertNull(enterManually(main, "L898902C3", "74081", "341231"));
        assertEquals("Date of birth must be 6 digits", toast());
        assertNull(enterManually(main, "L898902C3", "740812", "3412311"));
        assertEquals("Date of expiry must be 6 digits", toast());

        Intent read = enterManually(main, "L898902C3", "740812", "341231");
        assertEquals(ReadPassportActivity.class.getName(), read.getComponent().getClassName());
        // The accepted entry reaches ReadPassportActivity through MainActivity's static fields.
        assertEquals("L898902C3740812341231", MainActivity.docNumberStr + MainActivity.birthDateStr + MainActivity.expDateStr);
    }

    @Test
    public void cameraInputAsksForThePermissionFirst() {
        phoneNfc(context, true);
        MainActivity main = start();
        // Camera input is the default, so Start first asks for the camera permission.
        click(main, R.id.btnStartMainID);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so that a later check sees only what the permission answer starts.
        shadowOf(main).clearNextStartedActivities();

        String[] camera = {Manifest.permission.CAMERA};
        main.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You have to enable camera permissions for scanning", toast());
        // A denied permission only shows a toast; a granted one opens the camera capture.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutSubscriptionsAndSettingsOpen() {
        MainActivity main = start();
        click(main, R.id.iconAboutId);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The about text ends with the version taken from the package info.
        assertTrue(((TextView) about.findViewById(R.id.aboutText)).getText().toString().endsWith("Version 1.0"));
        click(main, R.id.txtSubscriptionsId);
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.txtSettingsId);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesHomeAndEachStartClearsTheExternalCache() throws Exception {
        // A file left in the external cache before start must be gone afterwards.
        File cached = new File(context.getExternalCacheDir(), "old.tmp");
        assertTrue(cached.createNewFile());
        MainActivity main = start();
        assertFalse(cached.exists());

        main.onBackPressed();
        // Back sends a home intent and keeps the activity instead of finishing it.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
