package com.dralarix.urlreader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Abstracts reading and writing .url files from both the local device and remote SMB file references.
 */
class UrlFile {

    private static final String TAG = "UrlFile";

    /**
     * @param fileToRead The file object to attempt to read and parse.
     * @return An ArrayList of lines found in the file, or null on an error.
     */
    static ArrayList readFile(File fileToRead){
        // Failures are logged with a per-site code (1 to 4 in this class) and reported as null, so
        // callers cannot tell an empty file from an unreadable one.
        try {
            ArrayList internalData;
            FileReader fileInput = new FileReader(fileToRead);
            BoundedBufferedReader bufferedInput = new BoundedBufferedReader(fileInput);

            // The shared reader closes the buffered reader itself and also returns null for a file
            // with no lines.
            internalData = readFile(bufferedInput);

            fileInput.close();
            return internalData;
        } catch (Exception e){
            GlobalApp.log(TAG, 1, e.getMessage());
            return null;
        }
    }

    /**
     * @param smbFile The file object to attempt to read and parse.
     * @return An ArrayList of lines found in the file, or null on an error.
     */
    static ArrayList readFile(SmbFile smbFile){
        try {
            InputStream smbInput = smbFile.getInputStream();
            // No charset is given, so bytes are decoded with the platform default charset.
            BoundedBufferedReader bufferedInput = new BoundedBufferedReader(new InputStreamReader(smbInput));

            // Closing the buffered reader in the shared reader also closes the SMB input stream
            // through the wrapped reader.
            return readFile(bufferedInput);

        } catch (Exception e){
            GlobalApp.log(TAG, 2, e.getMessage());
            return null;
        }
    }

    /**
     * Wraps the shared logic of reading a "file", whatever the source is.
     * @param bufferedInput The stream obtained from the source.
     * @return An ArrayList of lines found in the file, or null on an error.
     */
    private static ArrayList readFile(BoundedBufferedReader bufferedInput){
        try {
            ArrayList internalData = new ArrayList();

            String line;
            do {
                line = bufferedInput.readLine();

                if (line != null) {
                    internalData.add(line);
                }


            } while (line != null);

            //done reading file
            bufferedInput.close();

            //make sure something was read
            if (internalData.size() == 0) {
                // An empty file counts as a failure, the same as an exception.
                return null;
            }

            return internalData;

        } catch (Exception e) {
            GlobalApp.log(TAG, 3, e.getMessage());
            return null;
        } finally {
            // Also closed after a read error; a second close does nothing.
            try { bufferedInput.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Shared logic used to prepare output.
     * @param internalData An ArrayList of existing data in the file.
     * @param bufferedOutput BufferedWriter interface that is being sent new output
     * @param newIconPath New path to place in the file
     * @return True if the file was written. False on error.
     */
    static boolean parseFile(ArrayList internalData, BufferedWriter bufferedOutput, String newIconPath){
        try {
            boolean foundUrl = false, iconFileWritten = false;

            for (int x = 0; x < internalData.size(); x++) {
                String line = internalData.get(x).toString();

                // Exact, case-sensitive match with no trimming, so a header with surrounding
                // spaces is not recognised.
                if (line.contentEquals("[InternetShortcut]")) {
                    foundUrl = true;
                } else if (foundUrl == true && line.startsWith("IconFile=")) {
                    // Copies only the 9-character "IconFile=" prefix, so "IconFile=old.ico"
                    // becomes "IconFile=" followed by newIconPath.
                    bufferedOutput.write(line, 0, 9);
                    bufferedOutput.write(newIconPath, 0, newIconPath.length());
                    bufferedOutput.newLine();

                    iconFileWritten = true;
                    // Skips the copy below so the old value is dropped; every IconFile line in the
                    // section is replaced.
                    continue;
                } else if (foundUrl == true && line.startsWith("[")) {
                    //end of urlfile section without an iconfile entry

                    if (!iconFileWritten) {
                        bufferedOutput.write("IconFile=");
                        bufferedOutput.write(newIconPath, 0, newIconPath.length());
                        bufferedOutput.newLine();
                        iconFileWritten = true;
                    }

                    // Later sections are copied unchanged, including their own IconFile lines.
                    foundUrl = false;
                }

                bufferedOutput.write(line, 0, line.length());
                bufferedOutput.newLine();
            }

            //This would happen on a url file with no other sections
            if (!iconFileWritten && foundUrl) {
                bufferedOutput.write("IconFile=");
                bufferedOutput.write(newIconPath, 0, newIconPath.length());
                bufferedOutput.newLine();
            }

            bufferedOutput.flush();
            // Closes the caller's writer on success. It stays open if an exception is thrown, and
            // output may already be partly written.
            bufferedOutput.close();

            return true;
        } catch (Exception e){
            GlobalApp.log(TAG, 4, e.getMessage());
            return false;
        }
    }
}
