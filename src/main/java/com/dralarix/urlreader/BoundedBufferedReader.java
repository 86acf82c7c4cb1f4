/*
 * Reads text line by line the way BufferedReader does, but counts lines across calls and checks
 * each line's length as characters arrive. The limit therefore trips before an overlong line is
 * fully held in memory. The one-argument constructor uses the defaults of 16384 lines of 4096
 * characters.
 */
package com.dralarix.urlreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader whose readLine refuses input past a bound, so a file or stream that is not
 * what it claims to be cannot fill memory. Going past maxLines lines, or reading a line longer
 * than maxLineLength characters, throws IOException.
 */
class BoundedBufferedReader extends BufferedReader {
    private static final int DEFAULT_MAX_LINES = 16384;
    private static final int DEFAULT_MAX_LINE_LENGTH = 4096;

    private final int mMaxLines;
    private final int mMaxLineLength;
    /**
     * Lines returned so far; never reset, so the bound covers the reader's whole life.
     */
    private int mLineCount = 0;

    BoundedBufferedReader(Reader reader, int maxLines, int maxLineLength) {
        super(reader);
        mMaxLines = maxLines;
        mMaxLineLength = maxLineLength;
    }

    BoundedBufferedReader(Reader reader) {
        this(reader, DEFAULT_MAX_LINES, DEFAULT_MAX_LINE_LENGTH);
    }

    /**
     * Like BufferedReader.readLine: "\n", "\r" and "\r\n" end a line, and null means end of input.
     */
    @Override
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c = read();
        // End of input returns null before the line limit is checked, so reading to the end after
        // exactly maxLines lines does not throw.
        if (c == -1) {
            return null;
        }
        if (mLineCount >= mMaxLines) {
            throw new IOException("Too many lines: more than " + mMaxLines);
        }
        while (c != -1 && c != '\n' && c != '\r') {
            // The check runs before appending, so a line of exactly maxLineLength characters
            // passes; with 4096, only the 4097th character throws.
            if (line.length() >= mMaxLineLength) {
                throw new IOException("Line too long: more than " + mMaxLineLength + " characters");
            }
            line.append((char) c);
            c = read();
        }
        if (c == '\r') {
            // A "\r\n" pair ends one line, not two.
            mark(1);
            if (read() != '\n') {
                reset();
            }
        }
        mLineCount++;
        return line.toString();
    }
}
