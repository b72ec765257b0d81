/*
 * Downloads a URL into a file in one blocking call. fetch opens the connection with fixed
 * timeouts, checks the HTTP status and Content-Type, reports the length, then copies the body in
 * 16 KiB reads while reporting progress through ProgressCallback. Any exception or cancel deletes
 * the target file through the done flag in the outer finally, and an HTTP connection is always
 * disconnected. mimeType and contentLength normalize the two headers it checks.
 */
package com.mivorio.dev905094.app1036756;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file for FileDownloader.
 */
public final class FileFetcher {

    /**
     * Progress reports of one fetch.
     */
    public interface ProgressCallback {
        /** How many bytes to read between two onProgress calls. */
        int minimumUpdateBytes();

        /**
         * Bytes read so far. Returning true cancels the fetch.
         */
        boolean onProgress(long progressBytes);

        /** The response's length in bytes, 0 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * 15 s to connect, and 30 s for any single read to block.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private FileFetcher() {
    }

    /**
     * GETs uri and writes the body to the file to. When callback.onProgress returns true the
     * partial file is deleted and fetch returns normally; FileDownloader then reports the cancel.
     *
     * @param accept the Accept header, or null for none
     * @param badMime refused MIME types (compared without parameters and case), or null
     * @throws IOException on an HTTP status other than 2xx, a refused Content-Type, or any
     *         network or file error
     */
    public static void fetch(String uri, File to, String accept, Collection<String> badMime,
                             ProgressCallback callback) throws IOException {
        // A non-HTTP URL skips the request method and status check; only the Content-Type check
        // applies.
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        // done turns true only after a complete, uncancelled copy; otherwise the outer finally
        // deletes the file, on exceptions and cancel returns alike.
        boolean done = false;
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("GET");
                // getResponseCode sends the request; for example 404 throws IOException HTTP 404
                // followed by the message and the URL.
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
                }
            }
            String mime = mimeType(connection.getContentType());
            if (mime != null && badMime != null) {
                for (String bad : badMime) {
                    // Entries are trimmed and lower-cased, so an entry of Text/HTML refuses a
                    // response of text/html; charset=utf-8.
                    if (bad != null && mime.equals(bad.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mime + ": " + uri);
                    }
                }
            }
            long total = contentLength(connection);
            // A missing or unparsable length, -1, is reported as 0.
            callback.setTotalBytes(Math.max(total, 0));

            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try {
                // FileOutputStream truncates an existing file at the target path.
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Example: with a threshold of 65536 and full 16384-byte reads, reports
                        // come at 65536, 131072 and so on; a threshold of 0 or less reports after
                        // every read.
                        if (bytes - reported >= callback.minimumUpdateBytes()) {
                            reported = bytes;
                            if (callback.onProgress(bytes)) {
                                // Returning here skips done, so the partial file is deleted.
                                return;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A last report at the end; a cancel that arrives now still discards the file.
            if (bytes != reported && callback.onProgress(bytes)) {
                return;
            }
            done = true;
        } finally {
            if (!done) {
                // The result of delete is ignored, and any exception still propagates to the
                // caller.
                to.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** "Audio/OGG; x=1" -> "audio/ogg"; null for none. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String mime = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        // A type that is blank before its parameters gives null, so no refusal check runs.
        return mime.length() > 0 ? mime.toLowerCase(Locale.US) : null;
    }

    /** The Content-Length header, -1 when absent or not a number. */
    private static long contentLength(URLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                // A negative number parses and is passed on; fetch clamps it to 0.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return -1;
    }
}
