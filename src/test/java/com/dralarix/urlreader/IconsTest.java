/*
 * Tests that pulling a local folder writes an IconFile line into each .url shortcut that has a URL
 * and records that icon URL in the icon database. The grid must show the fetched icon, or a
 * picture's thumbnail. A picture on an SMB share must get a thumbnail as well. Bitmaps are
 * compared by their centre pixel against the files under WEB.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class IconsTest extends LocalCase {
    private static final String WEB = "src/test/resources/web/";

    /** The bitmap the grid shows for that name. */
    private Bitmap shown(String name) {
        // Searches only the grid's current child views, so the name must be on screen.
        ViewGroup grid = d.top().findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString().equals(name)) {
                return ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.image_view)).getDrawable()).getBitmap();
            }
        }
        throw new AssertionError(name + " not in the grid");
    }

    private static int middle(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void siteIconsAndThumbnailsInGrid() throws Exception {
        // A shortcut with no URL line must come back unchanged, byte for byte.
        String noUrl = "[InternetShortcut]\r\nIconIndex=0\r\n";
        open("icons", "Site.url=[InternetShortcut]\r\nURL=http://127.0.0.1:8088/site/index.html\r\n",
                "Other.url=[InternetShortcut]\r\nURL=http://localhost:8088/other/\r\n", "NoUrl.url=" + noUrl, "note.txt=x",
                "Bare.url=[InternetShortcut]\r\nURL=http://www.example.test:8088\r\n",
                "Two.url=[InternetShortcut]\r\nURL=http://example.test:8088/page/\r\n");
        Files.copy(Paths.get(WEB + "site/icon.png"), dir.toPath().resolve("pic.png"));
        pull();
        // Site gets the URL of its site/icon.png, while Other falls back to favicon.ico in its own
        // path.
        assertTrue(read("Site.url").contains("IconFile=http://127.0.0.1:8088/site/icon.png"));
        assertTrue(read("Other.url").contains("IconFile=http://localhost:8088/other/favicon.ico"));
        // A URL with no path has its root's favicon; a host of two labels gets www in front.
        assertTrue(read("Bare.url").contains("IconFile=http://www.example.test:8088/favicon.ico"));
        assertTrue(read("Two.url").contains("IconFile=http://www.example.test:8088/favicon.ico"));
        assertEquals(noUrl, read("NoUrl.url"));
        // The icon pass must write no GetIconsRunnable line to the local log.
        assertFalse(Files.readString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "urlreader.log").toPath()).contains("UrlReader:GetIconsRunnable:"));
        assertEquals("http://127.0.0.1:8088/site/icon.png", GlobalApp.mIconDbase.getIconURL("Site.url").url);
        int red = middle(BitmapFactory.decodeFile(WEB + "site/icon.png"));
        assertEquals(red, middle(shown("Site.url")));
        assertEquals(middle(BitmapFactory.decodeFile(WEB + "other/favicon.ico")), middle(shown("Other.url")));
        assertEquals(red, middle(shown("pic.png")));
        // Thumbnails are scaled to GlobalApp.getIconSize() pixels wide.
        assertEquals(GlobalApp.getIconSize(), shown("pic.png").getWidth());
        // A shortcut with no URL shows the same pixels as a plain text file's generic icon.
        assertTrue(shown("NoUrl.url").sameAs(shown("note.txt")));
    }

    /** A picture on a share gets its thumbnail too. */
    @Test
    public void sharePictureThumbnail() throws Exception {
        // Clears and recreates net_icons with one picture, so earlier runs leave nothing behind;
        // the last step deletes it again.
        Net.smb("deltree net_icons; mkdir net_icons; put " + WEB + "site/icon.png net_icons/pic.png");
        d = Net.openShare("urlpass1");
        Net.go(d, "net_icons");
        assertEquals(middle(BitmapFactory.decodeFile(WEB + "site/icon.png")), middle(shown("pic.png")));
        Net.smb("deltree net_icons");
    }
}
