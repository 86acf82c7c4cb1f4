/*
 * Shows the current subscription state and three buttons, each calling IabHelper.purchase with one
 * SKU. The preferences are written only when that call returns without throwing, and the state
 * text is redrawn after every attempt. The SKU string doubles as the preference key; week and
 * month also get a start time under the SKU plus "Start".
 */
package com.dralarix.urlreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dralarix.urlreader.util.IabHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Purchase screen for the subscriptions NetCompActivity.getAppPermission checks: week ("week",
 * "weekStart"), month ("month", "monthStart") and unlimited ("unlimited"), kept in the preferences
 * named by Constants.PREF_NAME. Only a purchase the store confirms sets them.
 */
public class InAppPurchase extends AppCompatActivity {
    private static final String TAG = "InAppPurchase";
    private IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Purchase");
        setSupportActionBar(toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient);

        // One helper per screen instance, created before any button can call it.
        mHelper = new IabHelper(this);
        findViewById(R.id.button_week).setOnClickListener(v -> buy("week"));
        findViewById(R.id.button_month).setOnClickListener(v -> buy("month"));
        findViewById(R.id.button_unlimited).setOnClickListener(v -> buy("unlimited"));
        showState();
    }

    private void buy(String sku) {
        try {
            mHelper.purchase(sku);
        } catch (Exception e) {
            GlobalApp.log(TAG, 1, e.getMessage(), false);
            Toast.makeText(this, "Not purchased: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            showState();
            return;
        }
        // Reached only when purchase returned normally; any exception has already returned above
        // with nothing stored.
        SharedPreferences.Editor editor = getSharedPreferences(Constants.PREF_NAME, 0).edit();
        // The SKU itself is the key, so buying "week" sets the "week" flag to true.
        editor.putBoolean(sku, true);
        // Unlimited has no period, so it stores no start time.
        if (!sku.equals("unlimited")) {
            // The current time in epoch milliseconds, the same scale System.currentTimeMillis
            // uses.
            editor.putLong(sku + "Start", Calendar.getInstance().getTimeInMillis());
        }
        editor.apply();
        showState();
    }

    private void showState() {
        SharedPreferences prefs = getSharedPreferences(Constants.PREF_NAME, 0);
        String state;
        // Checked in the order unlimited, month, week, so when several flags are set the widest
        // one is shown.
        if (prefs.getBoolean("unlimited", false)) {
            state = "Unlimited subscription active.";
        } else if (prefs.getBoolean("month", false)) {
            // A missing start time reads as 0 and shows the epoch date.
            state = "Monthly subscription since " + new Date(prefs.getLong("monthStart", 0)) + ".";
        } else if (prefs.getBoolean("week", false)) {
            state = "Weekly subscription since " + new Date(prefs.getLong("weekStart", 0)) + ".";
        } else {
            state = "No subscription. Choose one below.";
        }
        ((TextView) findViewById(R.id.text_view_status)).setText(state);
    }
}
