// Stand-in for the live stream server (a classic SHOUTcast-style server) and for the web server of
// the downloadable tracks. Run it with: java stubs/server/com/mivorio/stubs/StreamServer.java [port] [folder]
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on 127.0.0.1 and serves:
 * <ul>
 * <li>GET /stream: a short live stream (a tone as 8 kHz 16-bit mono WAV, 128 kbit/s, sent at its
 * playing pace); a client counts as a listener while it reads it.</li>
 * <li>GET /7.html: the status line "currentListeners,1,peakListeners,maxListeners,uniqueListeners,
 * bitrate,streamTitle" wrapped in HTML, from the state above and the settings.</li>
 * <li>GET /files/&lt;name&gt;: the file of that name in the folder given at start, as audio/ogg.</li>
 * </ul>
 */
public class StreamServer {
    public static final int DEFAULT_PORT = 8765;

    private static final int SAMPLE_RATE = 8000;
    private static final int STREAM_SECONDS = 10;
    private static final int CHUNKS_PER_SECOND = 10;

    private final int requestedPort;
    private final Path folder;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile int maxListeners = 32;
    private volatile int bitrate = 128;
    private volatile String streamTitle = "Stand-in Radio - Test Tone";
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param port   the port on 127.0.0.1, 0 for any free one (see getPort)
     * @param folder the folder /files/ serves
     */
    public StreamServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder.toPath().toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/files");
        StreamServer server = new StreamServer(port, folder);
        server.start();
        System.out.println("Stream server stand-in on http://127.0.0.1:" + server.getPort()
                + "/ (stream, 7.html, files/ from " + server.folder + "); Ctrl-C stops it");
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        // One thread per request: a stream client stays for seconds and must not block the others.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (the one asked for, or the free one chosen for port 0). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public void setStreamTitle(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) {
            return;
        }
        if (!"/stream".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        // No client is turned away here, even past maxListeners, which only feeds the status line;
        // the kind of server imitated here refuses new listeners once it is full.
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] pcm = tone(SAMPLE_RATE * STREAM_SECONDS);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The response has a fixed length and ends after STREAM_SECONDS of audio, whereas the
            // imitated server sends its stream with no length and without end while its source
            // plays.
            exchange.sendResponseHeaders(200, 44 + pcm.length);
            out.write(wavHeader(pcm.length));
            int chunk = 2 * SAMPLE_RATE / CHUNKS_PER_SECOND;
            for (int i = 0; i < pcm.length; i += chunk) {
                out.write(pcm, i, Math.min(chunk, pcm.length - i));
                out.flush();
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the listener went away
        } finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) {
            return;
        }
        // The second field is always 1 here, while the imitated server reports there whether a
        // source is connected. The bitrate field is whatever setBitrate stored, not the rate this
        // stream is actually sent at (2 × 8000 bytes/s, 128 kbit/s).
        String line = currentListeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + escape(streamTitle);
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        send(exchange, 200, body);
    }

    private void file(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) {
            return;
        }
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = folder.resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(folder) || !Files.isRegularFile(path)) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        send(exchange, 200, Files.readAllBytes(path));
    }

    private static boolean isGet(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            return true;
        }
        send(exchange, 405, new byte[0]);
        return false;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A 440 Hz tone, 16-bit little-endian samples. */
    private static byte[] tone(int samples) {
        byte[] pcm = new byte[2 * samples];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static byte[] wavHeader(int dataLength) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }
}
