/*
 * Boots the app through phone.Device on Robolectric and checks its first screens: the EULA and
 * start dialog on a fresh launch, and, once the dialog is turned off, a direct jump to
 * LocalActivity after restart().
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** EULA, then the start dialog; Back twice on the computer list closes the app. */
    @Test
    public void eulaStartDialogAndBackTwiceCloses() {
        Device d = Device.start();
        // texts() gives each on-screen text with a two-space indent, alongside SCREEN and DIALOG
        // marker lines, so entries are matched as "  EULA" and not as "EULA".
        assertTrue(d.texts().contains("  EULA"));
        d.tap("OK");
        List<String> t = d.texts();
        assertTrue(t.toString(), t.contains("  Where do you want to start?") && t.contains("  Discovery")
                && t.contains("  Sync") && t.contains("  Help") && t.contains("  [x] Show at startup"));
        d.back();
        d.back();
        assertTrue(d.texts().contains("  Press back again to close app."));
        d.back();
        // top() returns null only once the last screen has finished and been removed from Device's
        // stack.
        assertNull(d.top());
    }

    /** Start dialog off: the next start follows the startup preference (Local by default), with no EULA. */
    @Test
    public void startDialogOffOpensByStartupPreference() {
        Device d = Device.start();
        d.tap("OK");
        d.tap("Show at startup");
        d.tap("Local");
        d.restart();
        assertEquals("LocalActivity", d.top().getClass().getSimpleName());
        assertFalse(d.texts().toString().contains("EULA"));
        // getAppPermission reads "firstRun" from the file named by pref_name, the file it writes.
        Context app = RuntimeEnvironment.getApplication();
        assertNotEquals(0, app.getSharedPreferences(app.getString(R.string.pref_name), 0).getLong("firstRun", 0));
    }
}
