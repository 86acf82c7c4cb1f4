/*
 * Runs the sync feature through phone.Device against files placed on a share with Net, then reads
 * the local target folders directly with java.io.File. One test checks which files a filtered sync
 * copies with and without Subfolders. Another checks that the rows of a preset list keep their own
 * values across rotation and scrolling. The last checks that Cancel sync stops a 500-file copy.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void syncCopiesMatchingFilesIntoTheLocalFolder() throws Exception {
        // Device.boot points shared storage at this folder only if /storage/emulated/0 exists, and
        // it creates that folder itself only when run as root. The folder is emptied first so that
        // files from an earlier run can't pass the checks below.
        File local = new File("/storage/emulated/0/net_sync");
        GlobalApp.deleteDir(local);
        local.mkdirs();
        // The subfolder's name matches the filter: without Subfolders it is skipped, not copied as a file.
        Net.smb("deltree net_sync; mkdir net_sync; mkdir net_sync/test");
        // Filter *t* matches a.txt, desktop.ini, thumbs.db and the test folder by name, but not
        // b.url. Yet only a.txt is expected at first, so the sync has to pass over the two system
        // files as well.
        for (String name : new String[]{"a.txt", "b.url", "desktop.ini", "thumbs.db", "test/c.txt"}) Net.put("net_sync/" + name, name);
        Device d = Net.openShare("urlpass1");
        // A new entry, left alone and selected once the first is deleted, takes both folders.
        d.menu("Sync");
        assertTrue(Net.screen(d), Net.screen(d).contains("[etFilter: *.url]"));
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
        assertTrue(new File(local, "test/c.txt").exists());
        // Two entries: a.txt and the folder test. File.list counts the folder that holds c.txt,
        // not c.txt itself.
        assertEquals(2, local.list().length);
        GlobalApp.deleteDir(local);
        Net.smb("deltree net_sync");
    }

    /** Rows scrolled away and back, on a turned screen, keep their own filter, selection and subfolders. */
    @Test
    public void rowsKeepTheirEntries() throws Exception {
        Device d = Device.start();
        d.tap("OK");
        List<SyncParcel> entries = GlobalApp.mSyncParcel.mSyncParcels;
        entries.clear();
        for (int i = 0; i < 8; i++) entries.add(new SyncParcel("/l" + i, "//h/s" + i, "f" + i));
        entries.get(7).mSelected = true;
        entries.get(7).mSubfolders = false;
        d.tap("Sync");
        d.rotate();
        RecyclerView list = d.top().findViewById(R.id.recyclerView);
        // Scrolls to the far end and back to the start. The checks after each scroll read the
        // app's own list, so they catch a rebound row that writes its state into another entry.
        for (int dy : new int[]{100000, -100000}) {
            list.scrollBy(0, dy);
            d.waitIdle();
            for (int i = 0; i < 8; i++) {
                assertEquals("f" + i, entries.get(i).mFilter);
                assertEquals(i == 7, entries.get(i).mSelected);
                assertEquals(i != 7, entries.get(i).mSubfolders);
            }
        }
        assertEquals(1, Net.receivers(d, SyncActivity.class));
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
        // The copy lands in "Sync Folder" under the app's external files folder. Fewer than 500
        // names there shows the cancel stopped it before the end; waitIdle allows up to 120 s for
        // the app's threads to finish first.
        assertTrue(new File(d.top().getExternalFilesDir(null), "Sync Folder").list().length < 500);
        assertFalse(GlobalApp.bSyncing);
        Net.smb("deltree net_cancel");
    }
}
