/*
 * Runs a live scan on the Discovery screen. It covers starting and cancelling the progress,
 * listing hosts with names after addresses, Info with name, address, group and MAC, and closing of
 * UDP sockets. It also checks that results are kept across restart, that one receiver remains
 * after rotation, and that a pull to refresh starts its scan later.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void scanListsComputersWithDetailsAndKeepsThemForTheNextStart() throws Exception {
        Device d = Device.start();
        d.waitIdle();
        d.tap("OK");
        // Opening Discovery starts a scan, since the progress bar is already visible.
        d.tap("Discovery");
        View progress = d.top().findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        d.tap("Cancel");
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(d.texts().contains("  Scan"));

        d.menu("Scan network");
        // waitIdle(120) reports whether idle came within its limit.
        assertTrue(d.waitIdle(120));
        List<String> shown = d.texts();
        // The address must follow the first text, and the host name must come after the address.
        assertTrue(shown.toString(), shown.indexOf("  10.77.0.1") > 0 && shown.indexOf("  URLSERVER") > shown.indexOf("  10.77.0.1"));
        d.longPress("URLSERVER");
        d.menu("Info");
        String info = Net.screen(d);
        assertTrue(info, info.matches("(?s).*Name: URLSERVER\n  Ip: 10.77.0.2\n  Group: WORKGROUP\n  Mac: ([0-9a-f]{2}:){5}[0-9a-f]{2}\n.*"));
        d.tap("OK");
        // The name queries' sockets are closed once answered or timed out.
        assertEquals(0, Net.udpSockets());

        // After restart the host is listed without a new scan, so the results were kept.
        d.restart();
        d.waitIdle();
        assertTrue(d.texts().contains("  URLSERVER"));
        d.rotate();
        assertEquals(1, Net.receivers(d, NetCompActivity.class));
        // A pull to refresh leaves the screen free and starts the new scan 3 s later.
        d.back();
        long pulled = System.currentTimeMillis();
        ((NetCompActivity) d.top()).onRefresh();
        assertTrue(System.currentTimeMillis() - pulled < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, d.top().findViewById(R.id.progress_bar).getVisibility());
        d.tap("Cancel");
    }
}
