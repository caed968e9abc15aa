/*
 * Binds a settings screen to the MyPrefsFile preferences, the same file the consent screen writes.
 * Each checkbox writes its own boolean key on every click, and the host field writes HostString on
 * every text change, so no separate save step exists. All listeners are attached first and the
 * stored values are loaded afterwards. setChecked fires no click listener, but setText does fire
 * the text watcher. Two buttons hand a web address to another app through ACTION_VIEW intents, and
 * a third only closes the screen.
 */
package com.galriro.epassport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        // The handler below only finishes this activity, returning to whichever screen opened
        // settings; it opens no policy view.
        Button btnBack = findViewById(R.id.btnViewPrivacyPolicy);

        // attach a click listener to the button
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final CheckBox readPersonal= findViewById(R.id.readPersonalId);

        readPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox toggles itself before onClick runs, so isChecked already gives the
                // new state. For example, tapping an unchecked box stores true.
                if (readPersonal.isChecked()) {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("ReadPersonal", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("ReadPersonal", false);
                    editor.apply();
                }
            }
        });

        // Follows the same pattern as the box above, mirroring the box's new state into
        // ExtractPicture on each click.
        final CheckBox extractPicture= findViewById(R.id.pictureExtractId);

        extractPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extractPicture.isChecked()) {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("ExtractPicture", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("ExtractPicture", false);
                    editor.apply();
                }
            }
        });

        // Mirrors the box into ValidityCheck on each click in the same way as the boxes above.
        final CheckBox validityCheck= findViewById(R.id.validityCheckId);

        validityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validityCheck.isChecked()) {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("ValidityCheck", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("ValidityCheck", false);
                    editor.apply();
                }
            }
        });

        final EditText hostText= findViewById(R.id.editTextHostID);
        hostText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The stored value is rewritten on every edit, so after typing three characters
                // HostString has been applied three times and holds the full current text.
                String host = hostText.getText().toString();
                SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("HostString", host);
                editor.apply();
            }
        });

        // Mirrors the box into SendAutomatically on each click, like the other boxes.
        final CheckBox chkAutomatic= findViewById(R.id.sendAfterReading);
        chkAutomatic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chkAutomatic.isChecked()) {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("SendAutomatically", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("SendAutomatically", false);
                    editor.apply();
                }
            }
        });



        // The defaults fix first-run state: the three reading options start checked, automatic
        // sending starts unchecked, and the host starts blank.
        SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        boolean readPersonalPref = sharedPref.getBoolean("ReadPersonal", true);
        boolean extractPicturePref = sharedPref.getBoolean("ExtractPicture", true);
        boolean validityCheckPref = sharedPref.getBoolean("ValidityCheck", true);
        boolean sendAutomaticallyPref = sharedPref.getBoolean("SendAutomatically", false);
        // PrivacyPolicyAccepted is written by the consent screen. The box is only ever enabled here,
        // never disabled.
        boolean privacyPolicyPref  = sharedPref.getBoolean("PrivacyPolicyAccepted", false);
        String  hostString  = sharedPref.getString("HostString", "");

        // With consent stored the automatic-send box can be toggled; without it, the box keeps
        // whatever enabled state the layout gives it.
        if (privacyPolicyPref) {
            chkAutomatic.setEnabled(true);
        }

        readPersonal.setChecked(readPersonalPref);
        extractPicture.setChecked(extractPicturePref);
        validityCheck.setChecked(validityCheckPref);
        // Because the watcher is already attached, this setText fires afterTextChanged, which
        // writes the loaded host straight back unchanged.
        hostText.setText(hostString);
        // setChecked does not call the click listener, so loading this stored value writes nothing
        // back to preferences.
        chkAutomatic.setChecked(sendAutomaticallyPref);

        Button btnUserManual = findViewById(R.id.btnViewUserManualId);

// attach a click listener to the button
        btnUserManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pairing the address with a PDF MIME type lets the system choose an app that can
                // display PDFs.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("https://www.vendor.example/docs/reader-manual.pdf"), "application/pdf");
                startActivity(intent);
            }
        });

        Button btnPolicy = findViewById(R.id.btnViewPolicyId);

// attach a click listener to the button
        btnPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No MIME type is set here, so the system resolves a handler from the web address
                // alone, usually a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.vendor.example/privacy-policy/"));
                startActivity(intent);
            }
        });

    }
}
