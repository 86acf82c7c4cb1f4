package com.dralarix.urlreader;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void syncCopiesMatchingFilesIntoTheLocalFolder() throws Exception {
        File local = new File("/storage/emulated/0/net_sync");
        GlobalApp.deleteDir(local);
        local.mkdirs();
        Net.smb("deltree net_sync; mkdir net_sync; mkdir net_sync/sub");
        for (String name : new String[]{"a.txt", "b.url", "desktop.ini", "thumbs.db", "sub/c.txt"}) Net.put("net_sync/" + name, name);
        Device d = Net.openShare("urlpass1");
        // A new entry, left alone and selected once the first is deleted, takes both folders.
        d.menu("Sync");
        d.menu("Add");
        d.menu("Delete selected");
        d.tap("OK");
        d.type("etFilter", "*t*");
        d.tap("Subfolders");
        d.back();
        Net.go(d, "net_sync");
        d.menu("Use as sync folder");
        d.menu("Local storage");
        d.waitIdle();
        Net.go(d, "net_sync");
        d.menu("Use as sync folder");
        d.menu("Sync");
        Net.go(d, "Sync");
        assertEquals("[a.txt]", Arrays.toString(local.list()));
        d.tap("Subfolders");
        Net.go(d, "Sync");
        assertTrue(new File(local, "sub/c.txt").exists());
        assertEquals(2, local.list().length);
        GlobalApp.deleteDir(local);
        Net.smb("deltree net_sync");
    }

    @Test
    public void cancelSyncStopsCopying() throws Exception {
        File files = new File(System.getProperty("java.io.tmpdir"), "net_cancel");
        GlobalApp.deleteDir(files);
        files.mkdirs();
        for (int i = 0; i < 500; i++) new File(files, "f" + i).createNewFile();
        Net.smb("deltree net_cancel; mkdir net_cancel; cd net_cancel; lcd " + files + "; prompt; mput *");
        GlobalApp.deleteDir(files);
        Device d = Net.openShare("urlpass1");
        Net.go(d, "net_cancel");
        d.menu("Use as sync folder");
        d.menu("Sync");
        d.type("etFilter", "*");
        d.tap("Sync");
        d.back();
        d.menu("Cancel sync");
        d.waitIdle();
        assertTrue(new File(d.top().getExternalFilesDir(null), "Sync Folder").list().length < 500);
        assertFalse(GlobalApp.bSyncing);
        Net.smb("deltree net_cancel");
    }
}
