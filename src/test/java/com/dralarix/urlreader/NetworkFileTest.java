/*
 * Checks opening and editing files on the share. Shortcuts become view intents, and audio is
 * served over a local HTTP address that honours byte ranges. Other files are copied into temp
 * files in the app's external files dir, shared by content URI and removed on restart. Also covers
 * file operations on the share with their error toasts, deleting a selection, open as text with
 * Save back, and rotating while the text load is held.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class NetworkFileTest {
    /**
     * Returns the last outside intent, unwrapping a chooser to the intent it carries, so callers
     * get the same shape either way.
     */
    private static Intent open(Device d, String name) {
        d.tap(name);
        d.waitIdle();
        List<Intent> out = d.outsideIntents();
        Intent last = out.get(out.size() - 1);
        return Intent.ACTION_CHOOSER.equals(last.getAction()) ? last.getParcelableExtra(Intent.EXTRA_INTENT) : last;
    }

    /**
     * A null select acts on the open folder; otherwise the item is long pressed first.
     */
    private static void act(Device d, String select, String menu, String name) {
        if (select != null) d.longPress(select);
        d.menu(menu);
        d.type("editText", name);
        Net.go(d, "OK");
    }

    @Test
    public void openShortcutAudioAndOtherFiles() throws Exception {
        // Its extension has no known type, yet it still opens as a temp copy.
        Net.put("data.zzq", "a file of no known type");
        Device d = Net.openShare("urlpass1");
        Net.go(d, "Links");
        Intent url = open(d, "Site.url");
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8088/site/index.html", url.getAction() + " " + url.getData());
        d.back();
        Net.go(d, "Music");
        Intent audio = open(d, "tone.wav");
        assertTrue(audio.getType().startsWith("audio/"));
        HttpURLConnection http = (HttpURLConnection) new URL(audio.getData().toString()).openConnection();
        // bytes=4-11 is inclusive, 8 bytes, so a 206 answer must equal copyOfRange 4 to 12 of the
        // file fetched by smbclient.
        http.setRequestProperty("Range", "bytes=4-11");
        assertEquals(206, http.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(Net.get("Music/tone.wav"), 4, 12), http.getInputStream().readAllBytes());
        d.back();
        Intent text = open(d, "notes.txt");
        assertEquals("content://com.dralarix.urlreader.provider/external_files/~temp.notes.txt", text.getData().toString());
        // Temp copies are named "~temp." plus the file name.
        assertEquals("content://com.dralarix.urlreader.provider/external_files/~temp.data.zzq", open(d, "data.zzq").getData().toString());
        Net.smb("del data.zzq");
        File temp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "~temp.notes.txt");
        assertTrue(temp.exists());
        // The temp copy exists before restart and is gone after it.
        d.restart();
        assertFalse(temp.exists());
    }

    @Test
    public void fileOperationsAndOpenAsTextOnTheShare() throws Exception {
        Net.smb("deltree net_ops; mkdir net_ops");
        Net.put("net_ops/t.txt", "first\n");
        Device d = Net.openShare("urlpass1");
        Net.go(d, "net_ops");
        act(d, null, "New folder", "");
        assertTrue(Net.screen(d).endsWith("TOAST Name required."));
        act(d, null, "New folder", "dir");
        act(d, null, "New text file", "a.txt");
        // The second a.txt clashes with the first, so creation fails.
        act(d, null, "New text file", "a.txt");
        assertTrue(Net.screen(d).endsWith("  files/net_ops\n  dir\n  a.txt\n  t.txt\nTOAST Failed to create file."));
        // Renaming to dir, an existing folder, fails; no screen read comes between the two
        // renames, so that toast is still last after b.txt succeeds.
        act(d, "a.txt", "Rename", "dir");
        act(d, "a.txt", "Rename", "b.txt");
        assertTrue(Net.screen(d).endsWith("  dir\n  b.txt\n  t.txt\nTOAST Error renaming file."));
        d.longPress("b.txt");
        d.menu("Info");
        d.waitIdle();
        assertTrue(Net.screen(d).contains("Name: b.txt\n  //URLSERVER/files/net_ops/b.txt"));
        d.tap("OK");
        // dir and b.txt are both selected and deleted in one go.
        d.longPress("dir");
        d.longPress("b.txt");
        d.menu("Delete");
        d.tap("OK");
        d.waitIdle();
        assertTrue(Net.screen(d).endsWith("  files/net_ops\n  t.txt"));
        String left = Net.smb("ls net_ops/*");
        // "dir " has a trailing space, so only an entry named dir in the listing matches.
        assertFalse(left, left.contains("b.txt") || left.contains("dir "));
        // Open as text: the file's text is shown, and Save writes the edit back.
        d.longPress("t.txt");
        d.menu("Open as text");
        d.waitIdle();
        assertTrue(Net.screen(d).contains("SCREEN EditActivity\n  //URLSERVER/files/net_ops/t.txt\n  Save\n  [editText: first\n]"));
        d.type("editText", "saved back");
        d.menu("Save");
        d.waitIdle();
        assertEquals("saved back", Net.text("net_ops/t.txt"));
        // Turned while the file loads (the load held until then): the new screen shows the file.
        d.back();
        d.longPress("t.txt");
        // Tasks are collected, not run, so the load waits through the rotation; resetting the
        // executor and then running them sends the result to the new screen.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        d.menu("Open as text");
        d.rotate();
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        d.waitIdle();
        assertTrue(Net.screen(d), Net.screen(d).contains("[editText: saved back\n]"));
        Net.smb("deltree net_ops");
    }
}
