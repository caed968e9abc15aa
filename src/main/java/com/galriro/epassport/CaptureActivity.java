/*
 * Opens the camera in onCreate, attaches the preview once its surface exists, and runs text
 * recognition on every preview frame. Each frame's text is split into lines, and every pair of
 * neighbouring lines is tested as a TD3 MRZ. The first pair whose three check digits hold fills
 * MainActivity's static MRZ fields, which ReadPassportActivity reads later. The camera is released
 * before moving on; releaseCamera does nothing when onDestroy calls it a second time.
 */
package com.galriro.epassport;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import org.jmrtd.lds.icao.MRZInfo;

import java.io.IOException;

import ocr.TextRecognizer;

/**
 * Scans the MRZ of a passport (TD3) from the back camera's preview frames and, once its check
 * digits hold, starts reading the passport with it.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final TextRecognizer recognizer = new TextRecognizer();
    private Camera camera;
    /**
     * Read once in onCreate; the recognizer is given these dimensions for every frame.
     */
    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_layout);

        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        SurfaceView preview = findViewById(R.id.cameraPreview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview starts only here, once the holder's surface exists to show it.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera cam) {
        String[] lines = recognizer.recognize(frame, previewSize.width, previewSize.height).split("\n");
        // Stops at the next-to-last line so lines[i + 1] exists; a frame with a single line tests
        // no pair.
        for (int i = 0; i + 1 < lines.length; i++) {
            // Spaces the recognizer leaves inside a line are dropped so that the 44-character
            // patterns can match.
            String first = lines[i].replace(" ", "");
            String second = lines[i + 1].replace(" ", "");
            // Document number, date of birth and date of expiry, each followed by its check digit.
            if (first.matches("P[A-Z0-9<]{43}") && second.matches("[A-Z0-9<]{44}")
                    && hasCheckDigit(second, 0, 9) && hasCheckDigit(second, 13, 19) && hasCheckDigit(second, 21, 27)) {
                MainActivity.docNumberStr = second.substring(0, 9);
                MainActivity.birthDateStr = second.substring(13, 19);
                MainActivity.expDateStr = second.substring(21, 27);
                // Clears the preview callback too, so no later frame starts the read a second
                // time.
                releaseCamera();

                Context context = getApplicationContext();
                Intent intent = new Intent(context, ReadPassportActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
                return;
            }
        }
    }

    /**
     * Checks the digit right after the field. For L898902C36..., the field 0..9 is L898902C3 and
     * charAt(9) is '6', so it holds; a '5' there fails.
     */
    private static boolean hasCheckDigit(String line, int start, int end) {
        return MRZInfo.checkDigit(line.substring(start, end)) == line.charAt(end);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
