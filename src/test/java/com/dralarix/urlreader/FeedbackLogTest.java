/*
 * Robolectric tests that feedback and the start-up log line leave records in the local log and in
 * the file named by the sql.record property, filtered to this run by GlobalApp.uniqueID.
 */
package com.dralarix.urlreader;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class FeedbackLogTest {

    /** The SQL stand-in's records of this run (its unique ID), once one holds want. */
    private static String records(String want) throws Exception {
        String mine = "";
        // Polls up to 100 times, 100 ms apart, so a record written by a background thread has
        // about 10 seconds to appear. If want never shows up, it returns whatever matched.
        for (int i = 0; i < 100 && !mine.contains(want); i++) {
            Thread.sleep(100);
            mine = Files.readAllLines(Path.of(System.getProperty("sql.record"))).stream()
                    .filter(l -> l.contains(GlobalApp.uniqueID)).collect(Collectors.joining("\n"));
        }
        return mine;
    }

    /** Back with empty text sends nothing; Send records dbo.SendEmail with the text. */
    @Test
    public void feedbackSent() throws Exception {
        Device d = PurchaseTest.startOnComputerList();
        d.menu("Feedback");
        // Backing out of the first, empty Feedback screen must send nothing; the assertFalse on an
        // empty text after the ID checks this.
        d.back();
        d.menu("Feedback");
        d.type("editFeedback", "misc feedback");
        d.menu("Send");
        // Waits for the end of the params list, so the whole record is written before it is
        // checked.
        String sent = records("misc feedback\"]}");
        assertTrue(sent.contains("\"dbo.SendEmail\", \"params\": [\"URLReader App\", \"" + GlobalApp.uniqueID + ": misc feedback\"]"));
        assertFalse(sent.contains(GlobalApp.uniqueID + ": \"]"));
    }

    /** The start is logged to the local log file and to dbo.LogErrorID. */
    @Test
    public void startLogged() throws Exception {
        Device.start();
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "urlreader.log");
        // The local line carries the tag UrlReader:GlobalApp at level 0 and ends with a newline.
        assertTrue(Files.readString(log.toPath()).contains(" UrlReader:GlobalApp:0:Started\n"));
        assertTrue(records("Started\", \"" + GlobalApp.uniqueID).contains(
                "\"dbo.LogErrorID\", \"params\": [\"UrlReader:GlobalApp:0:Started\", \"" + GlobalApp.uniqueID + "\""));
    }
}
