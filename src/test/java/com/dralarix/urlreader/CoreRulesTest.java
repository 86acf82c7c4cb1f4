/*
 * Robolectric tests of core rules: BoundedBufferedReader's limits and line ends, the checksummed
 * sync cache, Parcel round trips, the icon database overwriting rows, and a sync result reaching
 * the screen as a toast.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void boundedReaderBoundsAndLineEnds() throws IOException {
        // CR-LF and a lone trailing CR both end a line, and end of input reads null.
        BoundedBufferedReader r = new BoundedBufferedReader(new StringReader("ab\r\ncd\r"), 2, 2);
        assertEquals("ab", r.readLine());
        assertEquals("cd", r.readLine());
        assertNull(r.readLine());
        // With the first limit at 2, a third line throws. "abc" with both limits at 2 throws on
        // its first read, so a line over the second limit fails too.
        r = new BoundedBufferedReader(new StringReader("a\nb\nc"), 2, 9);
        r.readLine();
        r.readLine();
        assertThrows(IOException.class, r::readLine);
        assertThrows(IOException.class, () -> new BoundedBufferedReader(new StringReader("abc"), 2, 2).readLine());
    }

    /** GlobalApp's migrated sync entry keeps "*.url" through the cache; an altered cache reads null. */
    @Test
    public void syncCacheFilterAndMd5() throws Exception {
        // readParcel must return the cached sync settings, with the filter kept both in memory and
        // in the cache.
        SyncParcel cached = GlobalApp.readParcel("~sync.cache", SyncParcel.CREATOR);
        assertEquals("*.url", GlobalApp.mSyncParcel.mSyncParcels.get(0).mFilter);
        assertEquals("*.url", cached.mSyncParcels.get(0).mFilter);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cache/~sync.cache");
        // Flipping the lowest bit of the last byte changes the content but not the size, so only a
        // content check catches it, and readParcel then returns null.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(f.length() - 1);
            f.write(f.read() ^ 1);
        }
        assertNull(GlobalApp.readParcel("~sync.cache", SyncParcel.CREATOR));
    }

    @Test
    public void marshallRoundTripsAndIconRows() {
        Computer c = new Computer();
        c.mName = "URLSERVER";
        c.mMac = "aa:bb";
        c = MarshallParcelable.unmarshall(MarshallParcelable.marshall(c), Computer.CREATOR);
        assertEquals("URLSERVER aa:bb", c.mName + " " + c.mMac);
        DirParcel dir = new DirParcel("//S/f");
        DirParcel child = new DirParcel("//S/f/a.txt");
        child.setFileSize(42);
        dir.add(child);
        dir = MarshallParcelable.unmarshall(MarshallParcelable.marshall(dir), DirParcel.CREATOR);
        assertEquals("//S/f/a.txt 42", dir.getChild(0).getPath() + " " + dir.getChild(0).getFileSize());
        IconDatabaseHandler db = GlobalApp.mIconDbase;
        // A second createRow for the same URL replaces the first: the bitmap becomes null and trys
        // becomes 3. createURLRow behaves the same way for a name.
        db.createRow("http://a/i.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 1);
        db.createRow("http://a/i.png", null, 3);
        db.createURLRow("S.url", "http://a/x.ico", 1);
        db.createURLRow("S.url", "http://a/i.png", 2);
        assertEquals("null 3", db.getIcon("http://a/i.png").bitmap + " " + db.getIcon("http://a/i.png").trys);
        assertEquals("http://a/i.png 2", db.getIconURL("S.url").url + " " + db.getIconURL("S.url").trys);
        // Unknown keys return an object holding null and 0 rather than null, so the field reads do
        // not throw.
        assertEquals("null 0", db.getIcon("http://b").bitmap + " " + db.getIcon("http://b").trys);
        assertEquals("null 0", db.getIconURL("b.url").url + " " + db.getIconURL("b.url").trys);
    }

    /** A result handed to the thread manager reaches the listing's receiver as its extra. */
    @Test
    public void notifierResultReadByReceiver() {
        // Device drives the app by visible text; OK and Local reach the local listing before the
        // result is posted.
        Device d = Device.start();
        d.tap("OK");
        d.tap("Local");
        // A SYNC_NOCONNECTION result handed to UEThreadManager must show up as this toast text.
        UEThreadManager.getInstance().handleState(new SyncTask(), SYNC_RESULT.SYNC_NOCONNECTION);
        d.waitIdle(10);
        assertTrue(d.texts().contains("TOAST Sync Error: Try connecting to a network share first."));
    }
}
