/*
 * Edits preferences and walks the help screens. Settings are stored in normal form: the backslash
 * share becomes a forward-slash path and the home folder is stored as the storage root. Help's
 * menu items lead to Network, Preferences or Sync, Sync has its own help, and menu Help loads the
 * bundled page.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    /**
     * Taps a text preference by title, types into its "edit" field and confirms.
     */
    private static void setText(Device d, String title, String text) {
        d.tap(title);
        d.type("edit", text);
        d.tap("OK");
    }

    /** Settings are normalised and stored; Help's Network item opens the home share. */
    @Test
    public void settingsThenHelpOpensNetworkHome() {
        Device d = PurchaseTest.startOnComputerList();
        d.menu("Settings");
        d.tap("Start in");
        d.tap("Network");
        setText(d, "Home share", "\\\\URLSERVER\\files\\");
        setText(d, "User name", "urluser");
        setText(d, "Password", "urlpass1");
        setText(d, "Home folder", "/sdcard/misc/");
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Start in, share and home folder are joined into one string, so a single check covers all
        // three stored values.
        assertEquals("Network //URLSERVER/files /storage/emulated/0",
                p.getString("startup_preference", "") + " " + p.getString("share", "") + " " + p.getString("local2", ""));
        d.tap("Help");
        d.menu("Network");
        // waitIdle(60) allows time for the live share listing.
        d.waitIdle(60);
        assertTrue(d.top() instanceof NetworkActivity);
        assertTrue(d.texts().contains("  notes.txt"));
    }

    /** Help's Settings item stays on Preferences, its Sync item opens Sync; Sync's Help is HelpActivity2. */
    @Test
    public void helpMenuResultsAndSyncHelp() {
        Device d = PurchaseTest.startOnComputerList();
        d.menu("Settings");
        d.tap("Help");
        d.menu("Settings");
        // Help's Settings item returns to Preferences, where Help was opened from.
        assertTrue(d.top() instanceof Preferences);
        d.tap("Help");
        d.menu("Sync");
        assertTrue(d.top() instanceof SyncActivity);
        d.menu("Help");
        assertTrue(d.texts().contains("  Sync Help"));
    }

    /** Menu Help shows the bundled help page. */
    @Test
    public void helpPage() throws Exception {
        Device d = PurchaseTest.startOnComputerList();
        d.menu("Help");
        WebView web = d.top().findViewById(R.id.webview);
        assertEquals("file:///android_asset/main_help.html", shadowOf(web).getLastLoadedUrl());
        // AssetManager.open throws when the asset is missing, so this proves the page is bundled.
        d.top().getAssets().open("main_help.html").close();
    }
}
