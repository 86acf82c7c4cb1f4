/*
 * Drives the Local screen on a simulated device. It covers folder browsing, pull to refresh, going
 * back up to the storage root and the close prompt, opening shortcut and plain files, the drawer's
 * folder tree, a removable card, the fallback when the home folder has gone, and the sync folder
 * entry. Each test first builds its home folder with LocalCase.open, then taps and picks menus
 * through Device, and checks the visible texts with sees.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalBrowseTest extends LocalCase {

    @Test
    public void browseFoldersRefreshAndBack() throws Exception {
        // "Sub/Deep/" makes both folders, so Sub is listed at home and Deep only inside Sub.
        open("browse", "Sub/Deep/");
        sees("Internal Storage", "emulated/0/loc_browse", "Sub");
        d.tap("Sub");
        sees("emulated/0/loc_browse/Sub", "Deep");
        // The file is made outside the app, so it only appears once pull refreshes the listing.
        new File(dir, "Sub/late.txt").createNewFile();
        pull();
        sees("Deep", "late.txt");
        // Four backs climb from Sub through home and its parents to the storage root; one more
        // back at the root asks to close.
        for (int i = 0; i < 4; i++) d.back();
        sees("Storage", "/", "emulated");
        d.back();
        sees("Close URL Explorer?");
    }

    @Test
    public void openUrlAndFiles() throws Exception {
        // Site.url has a URL line and NoUrl.url has none, so only the first yields a view intent
        // and the last gives a toast.
        open("open", "Site.url=[InternetShortcut]\r\nURL=http://127.0.0.1:8088/site/index.html\r\n", "note.txt=hi",
                "NoUrl.url=[InternetShortcut]\r\nIconIndex=0\r\n");
        d.tap("Site.url");
        d.tap("note.txt");
        d.tap("NoUrl.url");
        // Outside intents are kept in tap order; NoUrl.url adds none, so index 0 is the shortcut's
        // view and index 1 the chooser for note.txt.
        assertEquals("http://127.0.0.1:8088/site/index.html", d.outsideIntents().get(0).getDataString());
        Intent chosen = d.outsideIntents().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.dralarix.urlreader.provider/external/loc_open/note.txt text/plain", chosen.getDataString() + " " + chosen.getType());
        sees("TOAST Couldn't open URL.");
    }

    @Test
    public void treeLongPressOpensFolder() throws Exception {
        open("tree", "A/", "B/In/");
        d.tap("Folder tree");
        sees("Local", "Internal Storage", "loc_tree", "A", "B");
        // A long press opens the pressed folder; once B is opened the tree is gone from the
        // screen, so Local is no longer seen.
        d.longPress("Local");
        sees("Local", "A");
        d.longPress("B");
        sees("emulated/0/loc_tree/B", "In");
        notSees("Local");
    }

    /** A removable card, named by its volume id, is in the tree and opens under its label. */
    @Test
    public void cardInTree() throws Exception {
        // The card folder sits beside emulated under /storage and is removed in finally, so a
        // failed check leaves nothing for later tests.
        File card = new File("/storage/AB12-CD34");
        new File(card, "Music").mkdirs();
        try {
            open("card");
            d.tap("Folder tree");
            d.longPress("SD Card1");
            sees("SD Card1", "AB12-CD34", "Music");
        } finally {
            GlobalApp.deleteDir(card);
        }
    }

    @Test
    public void missingHomeFallsBackToFilesDir() throws Exception {
        open("home");
        // The home is deleted after the screen opened, so reopening Local storage finds it
        // missing.
        GlobalApp.deleteDir(dir);
        d.menu("Local storage");
        assertEquals(d.top().getExternalFilesDir(null).getPath(), ((LocalActivity) d.top()).displayDirectory.getPath());
    }

    @Test
    public void syncEntryOpensItsLocalFolder() throws Exception {
        open("sync", "Sub/");
        d.tap("Sub");
        d.menu("Use as sync folder");
        d.back();
        d.menu("Sync");
        // The sync list names the folder by its full path, and tapping it returns to LocalActivity
        // on that folder.
        d.tap(dir.getPath() + "/Sub");
        sees("SCREEN LocalActivity", "emulated/0/loc_sync/Sub");
    }
}
