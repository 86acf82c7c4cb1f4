/*
 * Paste tests across storage and with name clashes. A share file is copied to local storage under
 * a progress dialog and cut back to the share; on the share, replace, rename, cancel and paste
 * onto itself are covered. paste holds the shared steps: select a.txt, pick Copy or Cut,
 * optionally switch screen and folder, then Paste.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class PasteTest {
    /** Selects a.txt, copies or cuts it, goes to another screen and/or folder and pastes. */
    private static void paste(Device d, String action, String screen, String folder) {
        d.waitIdle();
        d.longPress("a.txt");
        d.menu(action);
        // screen is a menu item that switches storage, and folder is then tapped by name in that
        // listing.
        if (screen != null) d.menu(screen);
        d.waitIdle();
        if (folder != null) d.tap(folder);
        d.waitIdle();
        d.menu("Paste");
        d.waitIdle();
    }

    @Test
    public void copyNetworkToLocalAndCutLocalToNetwork() throws Exception {
        // The local target is made fresh, so the copy can only come from the share.
        File local = new File("/storage/emulated/0/net_paste");
        GlobalApp.deleteDir(local);
        local.mkdirs();
        Net.smb("deltree net_paste; mkdir net_paste; mkdir net_paste/in");
        Net.put("net_paste/a.txt", "network text");
        Device d = Net.openShare("urlpass1");
        d.tap("net_paste");
        paste(d, "Copy", "Local storage", "net_paste");
        assertEquals("network text", Files.readString(new File(local, "a.txt").toPath()));
        boolean progress = false;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView copied = shown.findViewById(R.id.text_view_copied);
            // Looks for a dialog already dismissed whose copied text reports 12 bytes, the length
            // of "network text".
            progress |= copied != null && !shown.isShowing() && copied.getText().toString().contains("12 bytes");
        }
        assertTrue("the copy-progress dialog came and went", progress);
        // Cut moves a.txt from local storage into the share's in folder and deletes the local
        // copy.
        paste(d, "Cut", "Network home share", "in");
        assertEquals("network text", Net.text("net_paste/in/a.txt"));
        assertFalse(new File(local, "a.txt").exists());
        GlobalApp.deleteDir(local);
        Net.smb("deltree net_paste");
    }

    @Test
    public void existingFileIsReplacedRenamedOrLeftAndNeverPastedOntoItself() throws Exception {
        Net.smb("deltree net_exist; mkdir net_exist; mkdir net_exist/sub");
        Net.put("net_exist/a.txt", "new");
        Net.put("net_exist/sub/a.txt", "old");
        Device d = Net.openShare("urlpass1");
        d.tap("net_exist");
        paste(d, "Copy", null, "sub");
        assertTrue(Net.screen(d).contains("File already exists\n  Replace file: //URLSERVER/files/net_exist/sub/a.txt"));
        Net.go(d, "replace");
        assertEquals("new", Net.text("net_exist/sub/a.txt"));
        d.back();
        paste(d, "Copy", null, "sub");
        d.tap("rename");
        d.type("editText", "b.txt");
        Net.go(d, "OK");
        assertEquals("new", Net.text("net_exist/sub/b.txt"));
        d.back();
        // Cancel at the clash on a cut leaves the source file in place.
        paste(d, "Cut", null, "sub");
        Net.go(d, "Cancel");
        assertTrue(Net.screen(d).endsWith("TOAST Error pasting file."));
        assertEquals("new", Net.text("net_exist/a.txt"));
        d.back();
        // No folder is tapped, so the paste lands in the same folder and clashes with the file
        // itself.
        paste(d, "Copy", null, null);
        Net.go(d, "replace");
        assertTrue(Net.screen(d).contains("Error Pasting File(s)\n  A file cannot be pasted to itself."));
        Net.smb("deltree net_exist");
    }
}
