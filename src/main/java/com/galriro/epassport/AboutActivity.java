/*
 * Shows the about screen, filling the about text's placeholder with the versionName that the
 * package manager reports for this app's own package.
 */
package com.galriro.epassport;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells what the app is and which version of it runs.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Stays empty when the package lookup fails, so the text is still set, only without a
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView aboutText = findViewById(R.id.aboutText);
        aboutText.setText(getString(R.string.about_text, version));
    }
}
