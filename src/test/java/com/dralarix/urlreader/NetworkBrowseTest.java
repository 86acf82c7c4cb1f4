/*
 * Runs against the live share from Net. A wrong stored password leads to the credentials screen,
 * whose Connect retries and saves the right password. The other test covers browsing, the drawer's
 * tree following the listing, fresh listing on reopen, and cached folders shown when the share is
 * entered again. Texts are matched as one joined string, so order and indentation must match.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class NetworkBrowseTest {
    @Test
    public void wrongPasswordAsksForCredentialsAndConnectRetries() throws Exception {
        Device d = Net.openShare("wrongpass");
        // (?s) lets .* span lines.
        assertTrue(Net.screen(d).matches("(?s)SCREEN NetCompActivity.*Enter Credentials\n  \\[editUserName: urluser].*"));
        d.type("editPassword", "urlpass1");
        Net.go(d, "Connect");
        assertTrue(Net.screen(d).matches("(?s)SCREEN NetworkActivity.*  files\n  IPC\\$"));
        // No name query sockets may stay open after connecting.
        assertEquals(0, Net.udpSockets());
        assertEquals("urlpass1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("ComputerPass:URLSERVER", ""));
        // The phone turned on the share list: the shares are still listed and open, and one receiver listens.
        d.rotate();
        assertTrue(Net.screen(d).contains("  files\n  IPC$"));
        // After the rotation exactly one NetworkActivity receiver is registered, so the old
        // screen's receiver was not left behind.
        assertEquals(1, Net.receivers(d, NetworkActivity.class));
        Net.go(d, "files");
        assertTrue(Net.screen(d).contains("  files\n  Docs"));
    }

    @Test
    public void browseFollowTheTreeAndReopenFromTheCache() throws Exception {
        // smbclient runs the ;-separated commands in order; deltree first clears a previous run.
        Net.smb("deltree net_browse; mkdir net_browse; mkdir net_browse/in; mkdir net_browse/in/deep");
        Device d = Net.openShare("urlpass1");
        Net.go(d, "net_browse");
        Net.go(d, "in");
        assertTrue(Net.screen(d).contains("  files/net_browse/in\n  deep"));
        // The drawer's tree has followed the listing two folders down; a long press opens a folder.
        d.tap("Folder tree");
        assertTrue(Net.screen(d).contains("  net_browse\n  ▾\n  •\n  in\n  •\n  deep\n"));
        d.longPress("Docs");
        d.waitIdle();
        assertTrue(Net.screen(d).contains("  files/Docs\n  Sub"));
        // Opening a folder again lists it afresh.
        Net.smb("mkdir net_browse/new");
        // Back from Docs returns to the share's top listing.
        d.back();
        d.waitIdle();
        Net.go(d, "net_browse");
        assertTrue(Net.screen(d).contains("  files/net_browse\n  in\n  new"));
        // Out to the computer list and in again: the share's cached folders show before any listing returns.
        for (int i = 0; i < 3; i++) d.back();
        d.waitIdle();
        d.menu("Network home share");
        d.waitIdle();
        d.tap("files");
        d.tap("net_browse");
        d.tap("in");
        // Checked before waitIdle, so only folders already cached can pass.
        assertTrue(Net.screen(d).contains("  files/net_browse/in\n  deep"));
        // The pending listing finishes before the folder is deleted.
        d.waitIdle();
        Net.smb("deltree net_browse");
    }
}
