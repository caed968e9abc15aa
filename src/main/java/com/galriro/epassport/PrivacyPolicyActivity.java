/*
 * Shows a consent screen whose two buttons report back to the caller through the activity result.
 * Accepting stores PrivacyPolicyAccepted in the MyPrefsFile preferences and returns an ACCEPTED
 * extra. Declining first asks for confirmation through getResult, and on Yes returns an EXIT
 * extra. Back navigation also returns EXIT, but only while no acceptance is stored. getResult
 * builds an AlertDialog and then runs a nested main-looper loop, so it can hand the pressed
 * button's answer back synchronously to the click listener that called it.
 */
package com.galriro.epassport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy);

        Button btnAccept = findViewById(R.id.btnAcceptPrivacyPolicy);

        // attach a click listener to the button
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag goes into the same file and key that onBackPressed here and
                // SettingsActivity read, so later reads see consent as given.
                SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("PrivacyPolicyAccepted", true);
                // apply writes to disk in the background, but it updates the in-memory preferences
                // at once, so reads in this process see true immediately.
                editor.apply();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("ACCEPTED",true);
                // Accepting and declining both report RESULT_OK, so the caller must tell them
                // apart by the ACCEPTED or EXIT extra, not by the result code.
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });

        Button btnDecline = findViewById(R.id.btnDeclinePrivacyPolicy);

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks inside getResult until the user taps Yes or No, or cancels the dialog;
                // No or cancel leaves this screen open.
                boolean question = getResult(PrivacyPolicyActivity.this,"","Are you sure you wish to leave the app?", ReadPassportActivity.DialogType.YES_NO);
                Log.d("TAG",String.valueOf(question));

                if (question) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EXIT",true);
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            }
        });

    }

    /**
     * super.onBackPressed is never called, so once consent is stored Back does nothing at all. The
     * screen then closes only through one of its buttons.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        if (!sharedPrefs.getBoolean("PrivacyPolicyAccepted", false )) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("EXIT",true);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }

    }

    // Shows a modal dialog and blocks in a nested looper until a button is pressed or the
    // dialog is cancelled, which answers false; the handler throws to break out of the loop.
    public boolean getResult(Context context, String title, String message, ReadPassportActivity.DialogType dlgType ) {
        // A one-element array lets the anonymous listeners, which may only capture effectively
        // final locals, write the answer back. It starts false, and a cancel never writes it, so a
        // cancel answers false.
        final boolean [] return_val = {false};
        // With no Looper argument, the handler binds to the calling thread's looper, so its
        // messages are dispatched inside the Looper.loop call below. The caller must therefore run
        // on a looper thread, here the main thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                // The exception propagates out of message dispatch and up through Looper.loop to
                // the empty catch near the end of getResult.
                throw new RuntimeException();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // Each dialog type maps to its own label pair, and in all three the positive button writes
        // true and the negative button writes false.
        if (dlgType == ReadPassportActivity.DialogType.OK) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return_val[0] = true;
                    // The answer is written before the message is queued, so the slot already
                    // holds it by the time the handler ends the loop.
                    handler.sendMessage(handler.obtainMessage());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return_val[0] = false;
                    handler.sendMessage(handler.obtainMessage());
                }
            });

        } else if (dlgType == ReadPassportActivity.DialogType.RETRY_CANCEL) {

            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return_val[0] = true;
                    handler.sendMessage(handler.obtainMessage());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return_val[0] = false;
                    handler.sendMessage(handler.obtainMessage());
                }
            });
        } else if (dlgType == ReadPassportActivity.DialogType.YES_NO) {

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return_val[0] = true;
                    handler.sendMessage(handler.obtainMessage());
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return_val[0] = false;
                    handler.sendMessage(handler.obtainMessage());
                }
            });
        }
        // Cancelling, for example with Back, leaves return_val untouched, so every dialog type
        // answers false when cancelled.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                handler.sendMessage(handler.obtainMessage());
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog's buttons exist only after show, so getButton and the styling below must
        // follow this call.
        dialog.show();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so this gives the negative button a 10-pixel right margin.
        params.setMargins(0,0,10,0);


        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positiveBtn.setTextColor(Color.parseColor("#FFFFFF"));
        positiveBtn.setBackgroundColor(Color.parseColor("#8fc743"));
        // setWidth is also in pixels, so both buttons get the same 100-pixel width.
        positiveBtn.setWidth(100);

        negativeBtn.setTextColor(Color.parseColor("#000000"));
        negativeBtn.setBackgroundColor(Color.parseColor("#EEEEEE"));
        negativeBtn.setLayoutParams(params);
        negativeBtn.setWidth(100);

        try {
            // Dispatching the main queue from inside this call keeps the dialog drawing and taking
            // taps while the caller waits.
            Looper.loop();
        } catch(RuntimeException e) {}
        // For example, a tap on Yes sets the slot to true and queues a message. The handler
        // throws, the catch swallows the exception, and true returns to the decline listener,
        // which then finishes with EXIT.
        return return_val[0];
    }
}
