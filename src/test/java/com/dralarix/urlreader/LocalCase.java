/*
 * Shared base for the local storage tests. open builds a fresh home folder from short entry
 * strings, stores it as the app's local home preference, starts the device, accepts the first
 * dialog and taps Local. The other helpers read and check the screen texts, read files back and
 * fake a pull to refresh, and clean removes the folder after each test. open must run first, since
 * it sets d and dir.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import phone.Device;

/** The user's folder /storage/emulated/0/loc_NAME is home; the app is started and Local opened. */
abstract class LocalCase {
    Device d;
    File dir;

    /** Entries: "a/b/" a folder, "a/c.txt=text" a file. */
    void open(String name, String... entries) throws Exception {
        // Deleting first clears what an earlier run of the same name left.
        dir = new File("/storage/emulated/0/loc_" + name);
        GlobalApp.deleteDir(dir);
        dir.mkdirs();
        for (String e : entries) {
            // Splits at the first "=" only, so file text may hold "="; "Sub/Deep/" gives one part
            // and becomes a folder, "a.txt=hi" gives ["a.txt", "hi"] and becomes a file.
            String[] kv = e.split("=", 2);
            File f = new File(dir, kv[0]);
            // Parents are made first, so "src/Dir/In/e.txt=deep" needs no separate folder entries.
            f.getParentFile().mkdirs();
            if (kv.length == 1) f.mkdirs(); else Files.write(f.toPath(), kv[1].getBytes());
        }
        // commit writes at once, so "local2" is in place before the app starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("local2", dir.getPath()).commit();
        d = Device.start();
        d.waitIdle();
        // OK dismisses the dialog shown on first start.
        d.tap("OK");
        d.tap("Local");
        d.waitIdle();
    }

    /** The screen's texts, trimmed, and new toasts as "TOAST text". */
    List<String> seen() {
        return d.texts().stream().map(String::trim).collect(Collectors.toList());
    }

    void sees(String... texts) {
        List<String> s = seen();
        // The whole list is the failure message, so a failed check shows everything on screen.
        assertEquals(s.toString(), true, s.containsAll(Arrays.asList(texts)));
    }

    void notSees(String text) {
        List<String> s = seen();
        assertEquals(s.toString(), false, s.contains(text));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    /**
     * A finger pulls the listing down. Robolectric ends the spinner's animation without calling
     * View.onAnimationEnd, which the phone's drawing calls and which starts the refresh.
     */
    void pull() throws Exception {
        ViewGroup v = d.top().findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        // Sends 31 events at x 100 with one timestamp: down at y 0, moves every 20 px, up at y
        // 600.
        for (int y = 0; y <= 600; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : y < 600 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, y, 0));
        d.waitIdle();
        // onAnimationEnd is not public, so it is reached by reflection and called on the
        // container's child at index 1.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(v.getChildAt(1));
        d.waitIdle();
    }

    @After
    public void clean() {
        GlobalApp.deleteDir(dir);
    }
}
