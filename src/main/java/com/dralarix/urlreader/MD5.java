/*
 * Computes a file's MD5 as lower-case hex and compares it with an expected digest. checkMD5 calls
 * calculateMD5 and counts a read failure, which returns null, as a mismatch.
 */
package com.dralarix.urlreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a file as 32 lower-case hex digits, used to check that a cache file is the one written.
 */
class MD5 {
    private static final String TAG = "MD5";

    /**
     * Returns null when the file can't be read.
     */
    static String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is read in 8 KB chunks, so memory use does not grow with file size.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros and prints a negative byte unsigned, so 16 bytes always
                // give 32 digits; for example, a byte of 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            GlobalApp.log(TAG, 1, e.getMessage());
            return null;
        }
    }

    /**
     * True only when the file's MD5 equals md5, ignoring case.
     */
    static boolean checkMD5(String md5, File file) {
        // A null or empty expected digest never matches, so a missing checksum counts as a failed
        // check.
        if (md5 == null || md5.isEmpty() || file == null) {
            return false;
        }
        String calculated = calculateMD5(file);
        return calculated != null && calculated.equalsIgnoreCase(md5);
    }
}
