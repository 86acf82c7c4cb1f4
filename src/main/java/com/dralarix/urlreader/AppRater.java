/*
 * Counts app launches in its own preference file and shows the rating dialog on launch once two
 * thresholds are met: enough launches, and enough days since the first recorded launch.
 * app_launched is the only entry point and is called once per launch. The dialog's button handlers
 * write back to the same preferences, which decides whether later launches count and prompt again.
 */
package com.dralarix.urlreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a rating once the app has been launched often enough over enough days. "No thanks" and
 * "Rate" are remembered and end the prompts; "Later" starts the launch count again.
 */
class AppRater {
    private static final String PREFS = "apprater";
    static final int DAYS_UNTIL_PROMPT = 3;
    static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once Rate or No thanks has set this flag, nothing is counted or shown again.
        if (prefs.getBoolean("dontshowagain", false)) return;

        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no launch has been recorded yet, so the first launch stamps the clock and the
        // day count starts there.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        editor.apply();

        // Example: with the first launch on day 0, the seventh launch on day 2 shows nothing, and
        // the next launch from day 3 on shows the dialog. Later resets only the count, so the date
        // test stays met and the dialog returns after seven more launches.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(Context context, SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle("Rate URL Reader")
                .setMessage("If you enjoy using URL Reader, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (Exception e) {
                        GlobalApp.log("AppRater", 1, e.getMessage());
                    }
                })
                .setNeutralButton("Later", (dialog, which) -> prefs.edit().putLong("launch_count", 0).apply())
                .setNegativeButton("No thanks", (dialog, which) -> prefs.edit().putBoolean("dontshowagain", true).apply())
                .show();
    }
}
