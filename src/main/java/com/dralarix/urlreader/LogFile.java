/*
 * Appends timestamped lines to urlreader.log in the app's files directory, opening and closing the
 * file for each line.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * The app's local log: each line is appended, with its time, to urlreader.log in the app's files
 * dir.
 */
class LogFile {
    private static final String TAG = "LogFile";
    private final File mFile;

    LogFile(Context context) {
        mFile = new File(context.getFilesDir(), "urlreader.log");
    }

    /**
     * synchronized keeps lines from different threads from interleaving through this instance.
     * Append mode keeps earlier lines, and nothing stays open between calls.
     */
    synchronized void writeLine(String line) {
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(new Date().toString() + " " + line + "\n");
        } catch (Exception e) {
            // GlobalApp.log writes here, so a failure can only go to logcat.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }
}
