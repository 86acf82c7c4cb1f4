/*
 * Serves one SMB file from a minimal HTTP/1.1 server. init binds the socket, getFileUrl builds the
 * address a player opens, and start runs the accept loop; init must come first, because the other
 * two read mServerSocket. Each connection reads the request line and headers, answers 405 to
 * anything but GET or HEAD, and resolves an optional single byte range against mLength. It then
 * writes the headers and, for GET, streams the bytes through copy. Every response closes its
 * connection, so each seek costs a new request and a new SMB connection.
 */
package com.dralarix.urlreader;

import android.net.Uri;

import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one file of an SMB share over HTTP on the loopback address, so a media player can stream
 * it and seek in it with byte ranges. Each request reads the share through its own NetConnection.
 */
class LocalFileServer {
    private static final String TAG = "LocalFileServer";
    /**
     * Matches only one range spec; a list such as "bytes=0-1,5-6" does not match and gets 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final String mSmbPath;
    private final String mMimeType;
    /**
     * Total size in bytes, as given by the caller and not checked against the share; every range
     * and Content-Length is computed from it.
     */
    private final long mLength;
    private ServerSocket mServerSocket;

    LocalFileServer(String smbPath, String mimeType, long length) {
        mSmbPath = smbPath;
        mMimeType = mimeType;
        mLength = length;
    }

    /**
     * Binds a free port on the given address.
     */
    void init(String ip) throws IOException {
        // Port 0 lets the system pick a free port, and 8 is the queue of pending connections. The
        // bound address is also the host that getFileUrl writes.
        mServerSocket = new ServerSocket(0, 8, InetAddress.getByName(ip));
    }

    String getFileUrl(String name) {
        // Only the name is percent-encoded. serve never reads the request path and always sends
        // mSmbPath, so the name only shapes the URL.
        return "http://" + mServerSocket.getInetAddress().getHostAddress() + ":" + mServerSocket.getLocalPort()
                + "/" + Uri.encode(name);
    }

    /**
     * Accepts requests on a daemon thread, each answered on a thread of its own.
     */
    void start() {
        Thread thread = new Thread(() -> {
            // The loop runs until mServerSocket is closed. accept then throws, and the closed
            // check keeps that exception out of the log.
            while (!mServerSocket.isClosed()) {
                try {
                    Socket socket = mServerSocket.accept();
                    // Each socket gets its own daemon thread, so a long transfer does not hold up
                    // the next request, and no thread keeps the process alive.
                    Thread client = new Thread(() -> serve(socket));
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    if (!mServerSocket.isClosed()) GlobalApp.log(TAG, 1, e.getMessage());
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps every byte to one char, so header bytes are read without decoding
            // errors.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) return;
            String range = null;
            String line;
            // Headers are read up to the blank line. The name "Range" is matched
            // case-insensitively, and if the header appears more than once, the last one wins.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.ROOT).startsWith("range:")) range = line.substring(6).trim();
            }
            OutputStream out = s.getOutputStream();
            if (!request.startsWith("GET ") && !request.startsWith("HEAD ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // With no Range header a 1000-byte file gets 200 and bytes 0..999.
            long start = 0;
            long end = mLength - 1;
            String status = "200 OK";
            if (range != null) {
                Matcher m = RANGE.matcher(range);
                // A header that does not match, or a bare "bytes=-", gets 416 with the total size
                // in Content-Range.
                if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + mLength
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                // A suffix range on a 1000-byte file: "bytes=-100" gives start 900 and end 999,
                // and a suffix larger than the file starts at 0.
                if (m.group(1).isEmpty()) {
                    // "bytes=-N" asks for the last N bytes.
                    start = Math.max(0, mLength - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    // An end past the file is clamped: "bytes=500-5000" on 1000 bytes gives
                    // 500..999, and "bytes=500-" keeps end at 999.
                    if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                // A start at or past the file's end, or after the requested end, cannot be met:
                // "bytes=1000-" on 1000 bytes gets 416.
                if (start >= mLength || start > end) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + mLength
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                status = "206 Partial Content";
            }
            // Content-Length is end - start + 1 because both bounds are inclusive, so 500..999 is
            // 500 bytes. HEAD gets the same headers with no body.
            StringBuilder header = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                    .append("Content-Type: ").append(mMimeType).append("\r\n")
                    .append("Accept-Ranges: bytes\r\n")
                    .append("Content-Length: ").append(end - start + 1).append("\r\n");
            if (range != null) header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(mLength).append("\r\n");
            header.append("Connection: close\r\n\r\n");
            out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (request.startsWith("GET ")) copy(out, start, end);
            out.flush();
        } catch (Exception e) {
            // Any failure, including a client that drops the socket mid-transfer, is logged, and
            // try-with-resources still closes the socket.
            GlobalApp.log(TAG, 2, e.getMessage());
        }
    }

    /**
     * Writes bytes start..end (inclusive) of the SMB file.
     */
    private void copy(OutputStream out, long start, long end) throws Exception {
        // mSmbPath has the form //host/share/path, so "//S/f/a.txt" splits into S, f and a.txt:
        // host at items[0], share at items[1].
        String[] items = mSmbPath.substring(2).split("/");
        NetConnection conn = new NetConnection(items[0], null);
        if (SMB_RESULT.SUCCESS != conn.connect()) throw new IOException("No connection to " + items[0]);
        DiskShare diskShare = conn.openShare(items[1]);
        if (diskShare == null) throw new IOException("Can't open share " + items[1]);
        try (File file = new SmbFile(diskShare, mSmbPath).getFile()) {
            byte[] buffer = new byte[65536];
            long offset = start;
            while (offset <= end) {
                // Each read asks for the smaller of the buffer and the bytes left up to end, so
                // the int cast never exceeds 65536. A read of zero or less stops the copy.
                int read = file.read(buffer, offset, 0, (int) Math.min(buffer.length, end - offset + 1));
                if (read <= 0) break;
                out.write(buffer, 0, read);
                offset += read;
            }
        } finally {
            // The share is closed even when a read or the socket write throws.
            conn.closeShare(diskShare);
        }
    }
}
