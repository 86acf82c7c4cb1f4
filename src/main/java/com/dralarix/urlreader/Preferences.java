/*
 * Settings activity: on first creation it installs PrefsFragment in the content area, after
 * reading the theme's action bar height for that fragment. It also turns HelpActivity's result
 * code into a jump to another screen. After starting that screen it finishes itself, so back does
 * not return to Settings.
 */
package com.dralarix.urlreader;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen: hosts the framework PrefsFragment, and opens HelpActivity, whose menu picks
 * come back as result codes 1 sync, 2 local, 3 network and 4 home.
 */
public class Preferences extends AppCompatActivity {
    static final int REQUEST_CODE_HELP = 1;
    /**
     * PrefsFragment pads its top by this height, in pixels.
     */
    static int actionBarHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Kept in a static field so the fragment can read it without holding this activity. It
            // stays at its last value, 0 at first, if the theme has no action bar size.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack two.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
        }
    }

    void startHelpActivity() {
        startActivityForResult(new Intent(this, HelpActivity.class), REQUEST_CODE_HELP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_HELP) return;
        Intent intent;
        switch (resultCode) {
            case 1:
                intent = new Intent(this, SyncActivity.class);
                break;
            case 2:
                intent = new Intent(this, LocalActivity.class);
                break;
            case 3:
                // Network and home both open NetCompActivity and differ only in the action.
                intent = new Intent(this, NetCompActivity.class).setAction(Constants.ACTION_NETWORK);
                break;
            case 4:
                intent = new Intent(this, NetCompActivity.class).setAction(Constants.ACTION_REFRESH);
                break;
            default:
                // Back or Settings: stay on this screen.
                return;
        }
        startActivity(intent);
        // The new screen replaces Settings on the back stack.
        finish();
    }
}
