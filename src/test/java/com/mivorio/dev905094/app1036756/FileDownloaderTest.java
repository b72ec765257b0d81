/*
 * Robolectric tests that send intents to FileDownloader and check the broadcasts it sends and the
 * files it leaves under filesDir/music. Each test starts a local server with serve and builds
 * download or cancel intents whose uris use that server's port. start hands each intent to the
 * service and pumps it, and outcome waits for the broadcast that ends a download. seen collects
 * every FileDownloader broadcast in order, and tests clear it between rounds so outcome sees only
 * the current round.
 */
package com.mivorio.dev905094.app1036756;

import static com.mivorio.dev905094.app1036756.Screens.PKG;
import static com.mivorio.dev905094.app1036756.Screens.TO_PATH;
import static com.mivorio.dev905094.app1036756.Screens.action;
import static com.mivorio.dev905094.app1036756.Screens.awaitBroadcast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.mivorio.stubs.ServicePump;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 13: FileDownloader's rules, through its intents and its broadcasts, against a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Target directory of the downloads, created in setUp before each test.
     */
    private final File folder = new File(app.getFilesDir(), "music");
    private List<Intent> seen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ServicePump.reset();
        folder.mkdirs();
        seen = Screens.record("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // Every test calls serve, so server is always set by the time this runs.
        server.stop(0);
    }

    @Test
    public void aFolderTakesTheNameFromTheUriAndAFileIsUsedAsIs() throws Exception {
        serve(1000, null, null);
        File file = new File(folder, "other.ogg");
        // Runs once with the folder and once with a file path, clearing seen each round so outcome
        // picks only that round's result.
        for (File to : new File[] {folder, file}) {
            seen.clear();
            start(download("tone.ogg", to));
            // A folder target gets the name from the uri, "tone.ogg", while a file target is
            // written as named.
            File expected = to == folder ? new File(folder, "tone.ogg") : file;
            assertEquals(expected.getPath(), outcome("DOWNLOADED").getStringExtra(TO_PATH));
            assertEquals(1000, expected.length());
        }
    }

    @Test
    public void noOverwriteKeepsAnExistingFileAndOverwriteReplacesIt() throws Exception {
        serve(1000, null, null);
        File file = new File(folder, "tone.ogg");
        // Three known bytes make it plain whether the file was kept or replaced.
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        // With OVERWRITE false, the download must report DOWNLOADED without ever sending
        // DOWNLOADING, and the bytes must stay untouched.
        start(download("tone.ogg", file).putExtra(PKG + "extra.OVERWRITE", false));
        outcome("DOWNLOADED");
        assertFalse("nothing fetched", seen.stream().anyMatch(i -> action(i).endsWith("DOWNLOADING")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));

        seen.clear();
        // Without the extra, the file is replaced by the 1000 served bytes, so overwriting is what
        // happens when OVERWRITE is absent.
        start(download("tone.ogg", file));
        outcome("DOWNLOADED");
        assertEquals(1000, file.length());
    }

    @Test
    public void progressIsReportedEveryTwoMebibytesAndAtTheEnd() throws Exception {
        // 5 MiB, 5242880 bytes.
        int size = 5 * 1024 * 1024;
        serve(size, null, null);
        start(download("big.ogg", new File(folder, "big.ogg")));
        outcome("DOWNLOADED");

        List<Long> reports = new ArrayList<>();
        for (Intent intent : seen) {
            if (action(intent).endsWith("PROGRESS")) {
                assertEquals(size, intent.getLongExtra(PKG + "extra.TOTAL_BYTES", 0));
                reports.add(intent.getLongExtra(PKG + "extra.PROGRESS_BYTES", 0));
            }
        }
        // Three reports: the first at 2 MiB or more, the second at least 2 MiB after the first,
        // and the last at the full size, for example 2, 4 and 5 MiB.
        assertEquals(3, reports.size());
        assertTrue(reports.get(0) >= 2 * 1024 * 1024 && reports.get(1) - reports.get(0) >= 2 * 1024 * 1024);
        assertEquals(size, (long) reports.get(2));
    }

    @Test
    public void cancelStopsTheRunningDownloadFromItsTimestampOn() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serve(1000, requested, release);
        // with nothing running, a cancel cancels nothing and is no download request either
        start(cancel("idle.ogg", 0));
        assertTrue(seen.isEmpty());
        File running = new File(folder, "running.ogg");
        // The running download is tagged with timestamp 1000, which decides which later cancels
        // apply to it.
        start(download("running.ogg", running).putExtra(PKG + "extra.TIMESTAMP", 1000L));
        assertTrue("download started", requested.await(10, TimeUnit.SECONDS));

        // A cancel stamped 999 is older than the download and must be ignored.
        start(cancel("running.ogg", 999));
        assertFalse("an older cancel is ignored", seen.stream().anyMatch(i -> action(i).endsWith("CANCELLED")));
        // An equal timestamp cancels, and CANCELLED is already sent while the server still holds
        // the response.
        start(cancel("running.ogg", 1000));
        assertTrue(seen.stream().anyMatch(i -> action(i).endsWith("CANCELLED")));
        // Releasing the held response lets the stopped download finish its worker, so its final
        // broadcast can arrive.
        release.countDown();

        // Matched by the uri ending in "running.ogg", so the worker's final broadcast must be
        // CANCELLED and the partial file must be gone.
        assertEquals(PKG + "FileDownloader.broadcast.CANCELLED", outcome("running.ogg").getAction());
        assertFalse(running.exists());

        // the cancel stopped the downloader: the next download starts a new one, which downloads
        start(download("next.ogg", new File(folder, "next.ogg")));
        // A new download after the cancel must run to DOWNLOADED, so the cancel left nothing
        // blocking later downloads.
        assertEquals(PKG + "FileDownloader.broadcast.DOWNLOADED", outcome("next.ogg").getAction());
    }

    private void serve(int size, CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 gives a free port, which uri reads back from the server.
        server = Screens.serve(0, "audio/ogg", size, requested, release);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    private Intent download(String name, File to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(PKG + "extra.FROM_URI", uri(name))
                .putExtra(TO_PATH, to.getPath());
    }

    private Intent cancel(String name, long timestamp) {
        return new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PKG + "extra.FROM_URI", uri(name))
                .putExtra(PKG + "extra.TIMESTAMP", timestamp);
    }

    private void start(Intent intent) throws Exception {
        // startService only delivers the intent; ServicePump.run makes the service handle it
        // before the test goes on.
        app.startService(intent);
        ServicePump.run();
    }

    /**
     * The worker's last broadcast (it carries TO_PATH) for a download: of that action, or for
     * the uri ending in that name.
     */
    private Intent outcome(String match) throws Exception {
        // Leaving out DOWNLOADING and PROGRESS keeps only final outcomes. A broadcast matches by
        // its action's suffix, or else by the end of its FROM_URI.
        return awaitBroadcast(seen, i -> i.hasExtra(TO_PATH) && !action(i).endsWith("DOWNLOADING")
                && !action(i).endsWith("PROGRESS")
                && (action(i).endsWith(match) || i.getStringExtra(PKG + "extra.FROM_URI").endsWith(match)));
    }
}
