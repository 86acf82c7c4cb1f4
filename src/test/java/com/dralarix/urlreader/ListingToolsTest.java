/*
 * Tests the local listing's menu tools: search filtering, select all, sorting, large icons, and a
 * home folder that survives a restart. A second test checks all six sort orders, with folders kept
 * ahead of files.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListingToolsTest extends LocalCase {

    /** The listing's names in screen order. */
    private String order() {
        List<String> s = seen();
        // Drops everything up to and including the folder's path text, leaving only the listing's
        // rows and controls.
        return String.join(",", s.subList(s.indexOf("emulated/0/loc_tools") + 1, s.size()));
    }

    @Test
    public void searchSelectSortIconsAndHome() throws Exception {
        open("tools", "Fold/", "big.bin=" + String.join("", Collections.nCopies(300, "0123456789")), "s.txt=s", "t.txt=twelve bytes");
        d.menu("Search");
        d.type("editSearch", "zzz");
        // A search that matches nothing leaves only the search box.
        assertEquals("[editSearch: zzz]", order());
        d.type("editSearch", ".TXT");
        d.menu("Select");
        d.menu("Select all");
        // ".TXT" matches s.txt and t.txt regardless of case, and each is followed by its checked
        // box.
        assertEquals("[editSearch: .TXT],s.txt,[x],t.txt,[x]", order());
        d.back();
        d.menu("Sort");
        d.tap("Largest first");
        d.menu("Large icons");
        d.tap("Fold");
        d.menu("Set as home folder");
        // After a restart Local opens at the home folder Fold. Back then shows the parent still
        // sorted largest first, so the sort setting was kept.
        d.restart();
        d.waitIdle();
        d.tap("Local");
        sees("emulated/0/loc_tools/Fold");
        d.back();
        assertEquals("Fold,big.bin,t.txt,s.txt", order());
        ViewGroup cell = (ViewGroup) ((ViewGroup) d.top().findViewById(R.id.gridView)).getChildAt(0);
        // Large icons make the image 80 dp wide, converted to pixels by the display density.
        assertEquals(80 * d.top().getResources().getDisplayMetrics().density, cell.findViewById(R.id.image_view).getLayoutParams().width, 0.5);
        d.menu("Sort");
        sees("[x] Largest first", "[ ] Name A-Z");
    }

    @Test
    public void sixSortOrdersFoldersFirst() throws Exception {
        open("tools", "b/", "A/", "a.txt=xxx", "B.txt=x", "c.txt=xx");
        // Fixed times make c.txt the oldest and a.txt the next; B.txt keeps its creation time and
        // so is the newest.
        new File(dir, "c.txt").setLastModified(1000000000000L);
        new File(dir, "a.txt").setLastModified(1500000000000L);
        pull();
        String[][] orders = {{"Name Z-A", "b,A,c.txt,B.txt,a.txt"}, {"Oldest first", "c.txt,a.txt,B.txt"},
                {"Newest first", "B.txt,a.txt,c.txt"}, {"Smallest first", "B.txt,c.txt,a.txt"},
                {"Largest first", "a.txt,c.txt,B.txt"}, {"Name A-Z", "A,b,a.txt,B.txt,c.txt"}};
        for (String[] o : orders) {
            d.menu("Sort");
            d.tap(o[0]);
            String shown = order();
            // Name orders list the folders as well, showing they stay first. Date and size orders
            // list only the files, which end the listing.
            assertEquals(o[0] + ": " + shown, true, shown.endsWith(o[1]));
        }
    }
}
