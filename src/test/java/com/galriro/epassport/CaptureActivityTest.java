/*
 * Feeds preview frames carrying MRZ text straight to CaptureActivity's camera callback and checks
 * that only a frame whose check digits hold starts the read.
 */
package com.galriro.epassport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10";

    @Test
    public void onlyAFrameWithAValidMrzStartsReading() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // Changing C36 to C35 makes the document number's check digit 5 instead of 6, so nothing
        // starts.
        shadowOf(camera).invokePreviewCallback(MRZ.replace("C36", "C35").getBytes());
        assertNull(shadowOf(capture).getNextStartedActivity());

        // The noise line makes the first pair fail, so the match must come from the next pair.
        shadowOf(camera).invokePreviewCallback(("noise\n" + MRZ).getBytes());
        assertEquals(ReadPassportActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
        // Document number, birth date and expiry are cut from the second MRZ line at offsets 0, 13
        // and 21.
        assertEquals("L898902C3740812120415", MainActivity.docNumberStr + MainActivity.birthDateStr + MainActivity.expDateStr);
        assertTrue(capture.isFinishing());
    }
}
