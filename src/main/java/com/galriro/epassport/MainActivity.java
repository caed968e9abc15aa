/*
 * Main screen for setting up a passport read. It lets the user pick the phone's own NFC or an
 * external reader driven through the native uFCoder library, and choose camera or manual entry of
 * the document data. Both choices are saved under the "NFC" and "MRZ" keys in the "MyPrefsFile"
 * preferences and restored on the next onCreate. Start checks the chosen device first: NFC must be
 * on, or the external reader must have been opened. Camera mode then launches CaptureActivity.
 * Manual mode opens a dialog that fills the public static strings before starting
 * ReadPassportActivity. On creation the privacy policy screen is shown first if it has not been
 * accepted.
 */
package com.galriro.epassport;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galriro.uFCoder;

import java.io.File;

/**
 * Several fields are public static, so their values outlive a single instance and can be read
 * without a reference to this activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The field has the same simple name as its class, so every uFCoder.X call in this activity
     * resolves to this instance rather than to a static member.
     */
    uFCoder uFCoder;

    private static final int CAMERA_REQUEST_CODE = 100;

    /**
     * Selected reading device: 0 means the phone's NFC and 1 means the external reader, matching
     * the stored "NFC" preference value.
     */
    public static int device;

    /**
     * This and the next two strings are set only by the manual input dialog, and only after all
     * three of its length checks pass.
     */
    public static String docNumberStr = "";
    public static String birthDateStr = "";
    public static String expDateStr = "";

    static {
        // The native library must be loaded when the class initializes, before any uFCoder method
        // is called.
        System.loadLibrary("uFCoder");
    }

    /**
     * True only after the most recent Open click returned status 0; each click resets it to false
     * first.
     */
    public static boolean uFROpened = false;

    /**
     * Deletes only the external cache directory tree; any exception is swallowed, so a failed trim
     * is silent.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Deletes depth first: children are removed before their parent. It returns false at the first
     * child that cannot be deleted, leaving the remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Reached for a plain file, or for a directory once all its children are gone, since a
        // non-empty directory cannot be deleted.
        return dir.delete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // Any request code is accepted here; the activity finishes only when the returned
            // intent carries EXIT set to true.
            boolean result = data.getBooleanExtra("EXIT", false);
            if(result)
            {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created here before any click handler can use it, with the application context rather
        // than the activity.
        uFCoder = new uFCoder(getApplicationContext());

        try {
            trimCache(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        final LinearLayout ReaderOpenLayout = findViewById(R.id.readerOpenLayout);
        final LinearLayout UseAdvancedLayout = findViewById(R.id.useAdvancedLayout);

        final EditText reader_type= findViewById(R.id.readerTypeET);
        final EditText port_name= findViewById(R.id.portNameET);
        final EditText port_interface= findViewById(R.id.portInterfaceET);
        final EditText arg= findViewById(R.id.argET);

        final CheckBox useAdvanced = findViewById(R.id.checkBoxUseAdvanced);

        final Button connectButton = findViewById(R.id.btnReaderOpen);
        connectButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                    // Cleared first so a failed or aborted attempt never leaves an earlier success
                    // marked as open.
                    uFROpened = false;
                    // Starts nonzero, so an exception in the try block, such as a bad number in
                    // the reader type field, still ends in "Reader not connected".
                    int status = 1;
                    try {
                        if (useAdvanced.isChecked()) {
                            String reader = reader_type.getText().toString().trim();
                            String port = port_name.getText().toString().trim();
                            String argName = arg.getText().toString().trim();
                            String interf = port_interface.getText().toString().trim();

                            // All four advanced fields must be non-empty after trimming; otherwise
                            // the method returns without showing either connection toast.
                            if (!reader.equals("") && !port.equals("") && !interf.equals("") && !argName.equals("")) {

                                // Only the first character of the interface field is passed on;
                                // for example, an input of "TX" sends 'T'.
                                char port_interface_char = interf.charAt(0);
                                // A non-numeric reader type throws NumberFormatException, which
                                // the empty catch absorbs, leaving status at 1.
                                int reader_type_int = Integer.parseInt(reader);

                                status = uFCoder.ReaderOpenEx(reader_type_int, port, port_interface_char, argName);
                            }
                            else
                            {
                                Toast.makeText(MainActivity.this.getApplicationContext(), "You have to fill all parameters for advanced Reader Open", Toast.LENGTH_SHORT).show();
                                uFROpened = false;
                                return;
                            }
                        } else {
                            // The returned version string is not used.
                            uFCoder.GetDllVersionStr();
                            status = uFCoder.ReaderOpen();
                        }
                    } catch (Exception ex) {

                    }

                // A status of 0 is the only value treated as success.
                if (status == 0) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Reader connected successfully", Toast.LENGTH_SHORT).show();
                    uFCoder.ReaderUISignal((byte)1, (byte)1);

                    uFROpened = true;
                }
                else
                {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Reader not connected", Toast.LENGTH_SHORT).show();
                    uFROpened = false;
                }
            }
        });

        // Shows or hides the advanced parameter fields to match the checkbox state after each
        // click.
        useAdvanced.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (useAdvanced.isChecked()) {
                    UseAdvancedLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    UseAdvancedLayout.setVisibility(View.GONE);
                }
            }
        });

        final RadioButton readerRB = findViewById(R.id.ufrRB);
        final RadioButton phoneRB = findViewById(R.id.androidRB);

        // The two device buttons are unchecked by hand in each handler rather than through a
        // group, so each click must clear the other one.
        phoneRB.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                readerRB.setChecked(false);
                device = 0;
                ReaderOpenLayout.setVisibility(View.GONE);

                //Remember the selected reader
                if(phoneRB.isChecked()) {
                    // Saves the choice so the restore block further down can select the same
                    // device on the next launch.
                    SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("NFC", 0);
                    editor.apply();
                }
                else{
                    SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("NFC", 1);
                    editor.apply();
                }
            }
        });

        readerRB.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                phoneRB.setChecked(false);
                device = 1;
                ReaderOpenLayout.setVisibility(View.VISIBLE);

                //Remember the selected reader
                if(readerRB.isChecked()) {
                    SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("NFC", 1);
                    editor.apply();
                }
                else{
                    SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("NFC", 0);
                    editor.apply();
                }
            }
        });

        // Restores the saved device choice; with no saved value it defaults to 0, the phone. A
        // stored value other than 0 or 1 is copied into device but leaves both buttons as they
        // are.
        SharedPreferences pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        int nfc = pref.getInt("NFC", 0);

        device = nfc;

        if(nfc == 0)
        {
            readerRB.setChecked(false);
            phoneRB.setChecked(true);
            ReaderOpenLayout.setVisibility(View.GONE);

        }
        else if (nfc == 1)
        {
            ReaderOpenLayout.setVisibility(View.VISIBLE);
            readerRB.setChecked(true);
            phoneRB.setChecked(false);
        }

        // The About, Subscriptions and Settings entries each start their activity with the same
        // slide-in transition.
        TextView txtAbout = findViewById(R.id.txtAboutId);
        txtAbout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        ImageView iconAbout = findViewById(R.id.iconAboutId);
        iconAbout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        TextView txtSubscriptions = findViewById(R.id.txtSubscriptionsId);
        txtSubscriptions.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context, SubscriptionsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        TextView txtSettings = findViewById(R.id.txtSettingsId);
        txtSettings.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        ImageView iconSettings = findViewById(R.id.iconSettingsId);
        iconSettings.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        final RadioButton manualMrz = findViewById(R.id.manualMRZID);
        final RadioButton cameraMrz = findViewById(R.id.cameraMRZRB);

        // Camera mode is stored as MRZ 0 and manual mode as MRZ 1, mirroring the NFC preference
        // pattern.
        cameraMrz.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                manualMrz.setChecked(false);

                SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("MRZ", 0);
                editor.apply();
            }
        });

        manualMrz.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                cameraMrz.setChecked(false);

                SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("MRZ", 1);
                editor.apply();
            }
        });

        // Defaults to camera mode when nothing has been saved.
        int mrz = pref.getInt("MRZ", 0);

        if(mrz == 0)
        {
            cameraMrz.setChecked(true);
            manualMrz.setChecked(false);
        }
        else if (mrz == 1)
        {
            cameraMrz.setChecked(false);
            manualMrz.setChecked(true);
        }

        Button btnStart = findViewById(R.id.btnStartMainID);
        btnStart.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                SharedPreferences pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                // All three read options default to true, so reading is blocked only when the
                // Settings screen has turned off every one of them.
                boolean readPersonal = pref.getBoolean("ReadPersonal", true);
                boolean extractPicture = pref.getBoolean("ExtractPicture", true);
                boolean validityCheck = pref.getBoolean("ValidityCheck", true);

                if(!readPersonal && !extractPicture && !validityCheck)
                {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "No data selected for reading in Settings!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // If neither mode button is checked, the click does nothing.
                if(cameraMrz.isChecked())
                {
                    if(device == 0)
                    {
                        // Phone mode needs NFC switched on; external-reader mode instead needs a
                        // successful Open click beforehand.
                        if(!isNFCEnabled()){
                            Toast.makeText(MainActivity.this.getApplicationContext(), "Please enable NFC", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    else if (device == 1)
                    {
                        if(!uFROpened)
                        {
                            Toast.makeText(MainActivity.this.getApplicationContext(), "Please open the reader first", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Below API 23 the camera permission is granted at install time, so the
                    // capture screen starts directly.
                    if(Build.VERSION.SDK_INT >= 23)
                    {
                        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        {
                            // The request is asynchronous; on grant, onRequestPermissionsResult
                            // starts CaptureActivity, so this path launches nothing itself.
                            requestPermissions(new String[]{
                                    Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);

                        }
                        else{

                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, CaptureActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                    else{

                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, CaptureActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
                else if (manualMrz.isChecked())
                {
                    if(device == 0)
                    {
                        if(!isNFCEnabled()){
                            Toast.makeText(MainActivity.this.getApplicationContext(), "Please enable NFC", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    else if (device == 1)
                    {
                        if(!uFROpened)
                        {
                            Toast.makeText(MainActivity.this.getApplicationContext(), "Please open the reader first", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The dialog validates the typed fields and launches the read itself; this
                    // handler only performs the device checks.
                    CustomDialogClass manualInputDialog = new CustomDialogClass(MainActivity.this);
                    manualInputDialog.show();
                }
            }
        });

        // With no stored acceptance, the policy screen is started with request code 1. Its result
        // can close this activity through onActivityResult.
        boolean isAccepted = pref.getBoolean("PrivacyPolicyAccepted", false);

        if (!isAccepted)
        {
            Intent i = new Intent(this, PrivacyPolicyActivity.class);
            startActivityForResult(i, 1);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public boolean isNFCEnabled()
    {
        // getDefaultAdapter returns null on hardware without NFC, which is treated the same as NFC
        // being switched off.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        if(nfcAdapter == null || !nfcAdapter.isEnabled())
        {
            return false;
        }

        return true;
    }

    /**
     * An inner, non-static class, so getApplicationContext and the static fields used in its
     * handler resolve to the enclosing MainActivity.
     */
    public class CustomDialogClass extends Dialog {

        public Activity activity;

        public CustomDialogClass(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView, or the platform throws an
            // AndroidRuntimeException.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.manual_input_layout);

            final EditText inputNum = findViewById(R.id.passportNumInputId);
            final EditText inputDob = findViewById(R.id.dobInputId);
            final EditText inputDoe = findViewById(R.id.doeInputId);

            final Button button = findViewById(R.id.btnConfirmManual);
            button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    String docNum = inputNum.getText().toString();
                    String birthDate = inputDob.getText().toString();
                    String expDate = inputDoe.getText().toString();

                    // Only the length is checked, not the characters; for example, "AB1234567" has
                    // 9 characters and passes.
                    if (docNum.length() != 9)
                    {
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Passport number must be 9 digits", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (birthDate.length() != 6)
                    {
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Date of birth must be 6 digits", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (expDate.length() != 6)
                    {
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Date of expiry must be 6 digits", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Stored only after all three lengths match, so the receiving screen never
                    // sees a partially updated set.
                    docNumberStr = docNum;
                    birthDateStr = birthDate;
                    expDateStr = expDate;

                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, ReadPassportActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                }
            });
        }
    }

    // Back goes to the home screen instead of closing the activity
    @Override
    public void onBackPressed() {
        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(a);
    }

    /**
     * Continues the camera launch that was deferred while the permission request was pending.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_REQUEST_CODE)
        {
            // An empty result array means the request was interrupted, and it is handled the same
            // as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(MainActivity.this,
                        "You have to enable camera permissions for scanning",
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                startActivity(new Intent(getApplicationContext(), CaptureActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }
}
