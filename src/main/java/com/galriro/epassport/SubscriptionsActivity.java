/*
 * Shows the subscriptions screen from its layout; it reads no data and starts nothing.
 */
package com.galriro.epassport;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells of the app's subscriptions.
 */
public class SubscriptionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriptions_layout);
    }
}
