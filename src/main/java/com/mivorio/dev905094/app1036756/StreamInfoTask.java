/*
 * Fetches a stream server's "/7.html" status page off the main thread and turns it into a
 * TaskResult. doInBackground resolves the page url against the stream url. fetch reads the whole
 * body in the charset the server declares, and parse strips the HTML and splits the status line.
 * streamUrl and errorCode are set in the background and read back in onPostExecute, which always
 * ends with exactly one onTaskResult call, preceded by onTaskError when no status came out. parse
 * is static and takes a plain string, so it runs without any network.
 */
package com.mivorio.dev905094.app1036756;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's classic status page: the stream url's server
 * with the path "/7.html" (http://host:8765/stream gives http://host:8765/7.html). The page wraps
 * one line, "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle", in HTML; the title may itself contain commas.
 * <p>
 * On failure the listener gets onTaskError(streamUrl, code) and then onTaskResult(TaskResult.empty()),
 * so the info dialog still opens, without stream status.
 */
final class StreamInfoTask extends TaskHost<String, TaskResult> {

    /** The status page could not be fetched: no connection, an HTTP error or a read error. */
    static final int ERROR_NOT_READ = -1;
    /** The status page was read but holds no status line. */
    static final int ERROR_NOT_PARSED = -3;

    /**
     * Milliseconds, applied both to connecting and to reading, so a silent server cannot hold the
     * task for long in either phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final TaskListener listener;
    /**
     * Both streamUrl and errorCode are written in doInBackground and read in onPostExecute;
     * errorCode only means something when the result is null.
     */
    private String streamUrl;
    private int errorCode;

    StreamInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected TaskResult doInBackground(String... params) {
        // A call without parameters leaves streamUrl null, so the URL constructor below fails and
        // the catch turns that into ERROR_NOT_READ.
        streamUrl = params.length > 0 ? params[0] : null;
        String html;
        try {
            // The absolute path "/7.html" replaces the stream url's path and drops its query,
            // while keeping the scheme, host and port.
            html = fetch(new URL(new URL(streamUrl), "/7.html"));
        } catch (IOException | RuntimeException e) {
            // RuntimeException: e.g. an url with an invalid port or host.
            errorCode = ERROR_NOT_READ;
            return null;
        }
        // A page that was read but does not parse gets its own code, apart from a read failure.
        TaskResult result = parse(html);
        if (result == null) {
            errorCode = ERROR_NOT_PARSED;
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // null means one of the two error codes was set. onTaskError is called first, so
        // TrackInfoFetchCallback stores lastBad7Html before showTrackInfo runs with the empty
        // result.
        if (result == null) {
            listener.onTaskError(streamUrl, errorCode);
            result = TaskResult.empty();
        }
        listener.onTaskResult(result);
    }

    private static String fetch(URL url) throws IOException {
        URLConnection opened = url.openConnection();
        // A url with another scheme, such as file:, gives a non-HTTP connection; it becomes an
        // IOException, so the caller reports ERROR_NOT_READ.
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an http url: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Servers of this kind answer a non-browser client with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as a read failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The whole page is buffered before decoding, so a multi-byte character split
                // across two reads still decodes correctly.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // An unknown charset name makes toString throw UnsupportedEncodingException, an
                // IOException, which also ends as ERROR_NOT_READ.
                return out.toString(charsetOf(connection.getContentType()));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            int i = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (i >= 0) {
                // Example: "text/html; charset=\"ISO-8859-1\"; x=y" leaves "\"ISO-8859-1\"; x=y"
                // after the 8 characters of "charset=". The split at ';' and the trim give
                // "\"ISO-8859-1\"", and removing the quotes gives ISO-8859-1.
                return contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
            }
        }
        // Used when there is no Content-Type header or it names no charset.
        return "UTF-8";
    }

    /**
     * @return the status in html, or null when html holds no status line
     */
    static TaskResult parse(String html) {
        if (html == null) {
            return null;
        }
        String text = html;
        String lower = text.toLowerCase(Locale.US);
        // Only the text between the body tags is kept. Without a body tag the whole string is
        // used, and without a closing tag the rest of the string after the body tag.
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = text.substring(start, end >= 0 ? end : text.length());
        }
        // Tags are removed before entities are decoded, so a "&lt;" in a title becomes "<" instead
        // of being taken for a tag.
        text = unescape(text.replaceAll("<[^>]*>", "")).trim();
        // The limit of 7 keeps every comma after the sixth inside the title:
        // "3,1,10,100,7,128,Artist, Song" gives six numbers and the title "Artist, Song".
        String[] fields = text.split(",", 7);
        // Exactly six fields is accepted and gives an empty title. Fewer fields gives null; an
        // empty page splits into one empty field and so also gives null.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not a plain integer, such as an empty one,
            // rejects the whole line.
            return null;
        }
        return new TaskResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length > 6 ? fields[6].trim() : "");
    }

    private static String unescape(String text) {
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
