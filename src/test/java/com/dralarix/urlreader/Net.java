/*
 * Static helpers for tests against a live SMB share. openShare starts the app with share, user and
 * password stored in preferences and opens Network. smb runs the smbclient tool on the share, so
 * tests can seed and inspect files apart from the app; put, get and text move contents through
 * temp files. The rest look inside the running app: receivers counts local broadcast receivers of
 * a screen, udpSockets counts the process's UDP sockets, and screen joins the visible texts.
 */
package com.dralarix.urlreader;

import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import phone.Device;

/** The network tests' steps: the home share opened as a user does, the share seen with smbclient. */
final class Net {
    /** Starts the app, accepts the EULA and taps Network with //URLSERVER/files as home share. */
    static Device openShare(String pass) {
        Device d = Device.start();
        d.waitIdle();
        d.tap("OK");
        // Written after the first-start dialog but before Network is tapped, so the network screen
        // reads them when it opens; user and password are keyed by computer name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("share", "//URLSERVER/files").putString("ComputerUser:URLSERVER", "urluser")
                .putString("ComputerPass:URLSERVER", pass).commit();
        d.tap("Network");
        d.waitIdle();
        return d;
    }

    static String smb(String commands) throws Exception {
        // redirectErrorStream puts errors in the returned text; the exit status is waited for but
        // not checked.
        Process p = new ProcessBuilder("smbclient", "//10.77.0.2/files", "-U", "urluser%urlpass1", "-c", commands)
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a long output cannot fill the pipe and
        // stall the process.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    static void put(String path, String text) throws Exception {
        File f = File.createTempFile("net", null);
        Files.writeString(f.toPath(), text);
        // put takes local then remote, and get remote then local, which is smbclient's argument
        // order.
        smb("put " + f + " " + path);
        f.delete();
    }

    static byte[] get(String path) throws Exception {
        File f = File.createTempFile("net", null);
        smb("get " + path + " " + f);
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    static String text(String path) throws Exception {
        return new String(get(path));
    }

    /** Taps an item (a folder, a file) and waits until the app is idle. */
    static void go(Device d, String name) {
        d.tap(name);
        d.waitIdle();
    }

    /** How many receivers declared in that screen's class listen for the app's in-process broadcasts. */
    static long receivers(Device d, Class<?> screen) throws Exception {
        // LocalBroadcastManager keeps its registered receivers in the private mReceivers map,
        // keyed by receiver, so it is read by reflection.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(d.top()));
        // Counts only receivers whose class is declared directly inside screen, such as its inner
        // or anonymous classes.
        return registered.keySet().stream().filter(r -> r.getClass().getEnclosingClass() == screen).count();
    }

    /** This process's open UDP sockets. */
    static long udpSockets() throws Exception {
        Set<String> udp = new HashSet<>();
        for (String table : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
            // The tenth field of each line is the socket inode, turned into the "socket:[inode]"
            // form that /proc/self/fd links show; the header line adds an entry that no link
            // matches.
            for (String line : Files.readAllLines(Path.of(table))) udp.add("socket:[" + line.trim().split("\\s+")[9] + "]");
        }
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // A descriptor that closes or cannot be read counts as no match.
                    return udp.contains(Files.readSymbolicLink(fd).toString());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    /** The screen's texts and the toasts since last asked, a line each. */
    static String screen(Device d) {
        return String.join("\n", d.texts());
    }
}
