/*
 * Plays a script against the app line by line. An assertion or runtime failure in one action is
 * printed, and the run goes on. The run stops early once device.top() returns null. A bare wait
 * allows 120 seconds.
 */
package phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the app on the device stand-in and plays the user's script, one action a line:
 * tap TEXT, longpress TEXT, menu TITLE, type FIELD TEXT, back, wait [SECONDS], print, shot FILE.png,
 * restart, rotate. Lines starting with # are comments. The script is the file named by -Dscript.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null || script.isEmpty()) throw new IllegalArgumentException("Give the script with -Dscript=FILE");
        List<String> lines = Files.readAllLines(new File(script).toPath());
        Device device = Device.start();
        device.waitIdle();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "tap": device.tap(arg); break;
                    case "longpress": device.longPress(arg); break;
                    case "menu": device.menu(arg); break;
                    case "type": {
                        String[] field = arg.split("\\s+", 2);
                        device.type(field[0], field.length > 1 ? field[1] : "");
                        break;
                    }
                    case "back": device.back(); break;
                    case "wait":
                        if (!device.waitIdle(arg.isEmpty() ? 120 : Integer.parseInt(arg))) System.out.println("WAIT: still busy");
                        break;
                    case "print": device.print(); break;
                    case "shot": device.screenshot(new File(arg)); break;
                    case "restart": device.restart(); break;
                    case "rotate": device.rotate(); break;
                    default: System.out.println("ERROR: unknown action " + words[0]);
                }
            } catch (AssertionError | RuntimeException e) {
                System.out.println("ERROR: " + e.getMessage());
            }
            if (device.top() == null) {
                System.out.println("The app has closed.");
                break;
            }
        }
    }
}
