/*
 * Robolectric tests that drive downloads, cancels, removals and cache persistence through the real
 * screens and services, against HTTP servers on 127.0.0.1. setUp resets ServicePump and the screen
 * host and starts recording broadcasts into seen. Each test then acts through a row's context-menu
 * group or a service intent, pumps the services with ServicePump.run, and waits on a recorded
 * broadcast or a polled condition. Only then does it assert on AudioCacheService's entries and on
 * the files on disk. tearDown stops whichever of the two servers the test started.
 */
package com.mivorio.dev905094.app1036756;

import static com.mivorio.dev905094.app1036756.Screens.PKG;
import static com.mivorio.dev905094.app1036756.Screens.TO_PATH;
import static com.mivorio.dev905094.app1036756.Screens.action;
import static com.mivorio.dev905094.app1036756.Screens.awaitBroadcast;
import static com.mivorio.dev905094.app1036756.Screens.open;
import static com.mivorio.dev905094.app1036756.Screens.record;
import static com.mivorio.dev905094.app1036756.Screens.serve;
import static com.mivorio.dev905094.app1036756.Screens.startServer;
import static com.mivorio.dev905094.app1036756.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivorio.stubs.ScreenHost;
import com.mivorio.stubs.ServicePump;
import com.mivorio.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 7 (downloads through the rows' context menu) and job 12 (AudioCacheService's actions), run
 * like a device: the screens' menus, AudioCacheService, FileDownloader, FileFetcher over HTTP on
 * 127.0.0.1, and the cache's saver and loader.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {

    /**
     * Prefix of the row uris these tests pick. rowOf fails with an AssertionError when no row of
     * the screen lists the full uri.
     */
    private static final String FILES = "http://127.0.0.1:" + StreamServer.DEFAULT_PORT + "/files/";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts FileDownloader and AudioCacheService sent, in order. */
    private List<Intent> seen;
    private StreamServer server;
    private HttpServer stub;

    @Before
    public void setUp() throws Exception {
        // Resetting first drops any services left from the previous test, so ServicePump.get finds
        // only this test's instances.
        ServicePump.reset();
        ScreenHost.prepareHost();
        // Recording starts before any screen opens, so no broadcast sent during the test is
        // missed.
        seen = record("FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        // Some tests start neither server and others only one, so both references may be null
        // here.
        if (server != null) {
            server.stop();
        }
        if (stub != null) {
            stub.stop(0);
        }
    }

    @Test
    public void downloadOnlyPutsTheFileInTheCacheAndMarksItCached() throws Exception {
        server = startServer();
        Audio596930 screen = open(Audio596930.class);
        String uri = FILES + "remote_596930.ogg";
        select(screen, 12, uri);
        // Waiting for DOWNLOADED before any assert ensures the file has been written and the cache
        // entry updated.
        awaitBroadcast(seen, i -> action(i).endsWith("FileDownloader.broadcast.DOWNLOADED"));

        // Audio596930 keeps its service in a field named cacheService, while Audio596935 uses
        // audioCacheService; getField reads exactly the name given.
        AudioCacheService cache = ReflectionHelpers.getField(screen, "cacheService");
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.cache.getDirectory()), file.getParentFile());
        // The cached copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_596930.ogg").toPath()),
                Files.readAllBytes(file.toPath()));
        // the screen opened again shows it in the row
        assertEquals("Downloaded", rowStatus(open(Audio596930.class), uri));

        // asked again, it is already in the cache: nothing starts, and the service leaves the
        // foreground as the finished download left it
        ServicePump.run();
        assertTrue(Shadows.shadowOf(cache).isForegroundStopped());
        select(screen, 12, uri);
        ServicePump.run();
        assertTrue(Shadows.shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentForTheRow() throws Exception {
        server = startServer();
        Audio596932 screen = open(Audio596932.class);
        String uri = FILES + "remote_596932.ogg";
        int row = select(screen, 11, uri);
        // The null check comes first because ServicePump.get gives null until the play request has
        // created AudioService.
        until(() -> ServicePump.get(AudioService.class) != null && ServicePump.get(AudioService.class).isPlaying());

        AudioService player = ServicePump.get(AudioService.class);
        // The player's current index must be the row the menu was opened on, not just the same
        // uri.
        assertEquals(row, player.getPlaylist().getCurrentIndex());
        assertEquals(uri, player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The stub listens on the port used in FILES, so the screen's row uri reaches it. The test
        // waits on requested until the download has begun and counts down release only after the
        // cancel, so the cancel meets a running download.
        stub = serve(StreamServer.DEFAULT_PORT, "audio/ogg", 1000, requested, release);
        Audio596935 screen = open(Audio596935.class);
        String uri = FILES + "remote_596935.ogg";
        select(screen, 12, uri);
        ServicePump.run();
        // Fails after ten seconds if the download never reaches the stub.
        assertTrue("download started", requested.await(10, TimeUnit.SECONDS));

        select(screen, 13, uri);
        ServicePump.run();
        release.countDown();
        // The broadcast that carries TO_PATH is the download's final outcome, whatever its action
        // is.
        Intent outcome = awaitBroadcast(seen, i -> i.hasExtra(TO_PATH));

        assertEquals(PKG + "FileDownloader.broadcast.CANCELLED", outcome.getAction());
        AudioCacheService cache = ReflectionHelpers.getField(screen, "audioCacheService");
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(cache.isCached(uri));
        String path = cache.getFilePath(uri);
        // No partly written file may remain at the entry's path after the cancel.
        assertFalse(new File(path).exists());
    }

    @Test
    public void removeDownloadDeletesTheFile() throws Exception {
        Audio596930 screen = open(Audio596930.class);
        String uri = FILES + "remote_596930.ogg";
        AudioCacheService cache = ReflectionHelpers.getField(screen, "cacheService");
        // A finished download, as AudioCacheService records it.
        String name = cache.cache.createFileName(uri);
        File file = new File(cache.cache.getDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.cache.setFileName(uri, name);
        cache.setCached(uri, true);
        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

        select(screen, 19, uri);
        awaitBroadcast(seen, i -> action(i).endsWith("AudioCache.broadcast.DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // The screen is reopened so the row is built from the cache again after the removal.
        assertNotEquals("Downloaded", rowStatus(open(Audio596930.class), uri));
    }

    @Test
    public void queuedTrackDownloadsOnlyWhileWifiIsConnected() throws Exception {
        server = startServer();
        String uri = FILES + "remote_596935.ogg";
        // Opening the screen once gives access to its cache service, so uri can be queued before
        // the wifi state is set.
        AudioCacheService cache = ReflectionHelpers.getField(open(Audio596935.class), "audioCacheService");
        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        wifi(NetworkInfo.State.DISCONNECTED);
        Activity screen = open(Audio596935.class);
        // With wifi down, the reopened screen's cacheSyncTask runs to FINISHED without starting
        // the queued download, so the status must still read QUEUED.
        until(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "cacheSyncTask")).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(uri).status);

        wifi(NetworkInfo.State.CONNECTED);
        // Reopening with wifi connected starts a new sync, which is expected to download the
        // queued entry.
        open(Audio596935.class);
        awaitBroadcast(seen, i -> action(i).endsWith("FileDownloader.broadcast.DOWNLOADED"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void refusedMimeTypeEndsInAnErrorBroadcast() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the uri; the stub
        // answers with an HTML content type.
        stub = serve(0, "text/html; charset=UTF-8", 1000, null, null);
        String uri = "http://127.0.0.1:" + stub.getAddress().getPort() + "/files/page.ogg";
        // Started by intent with no screen open, so the service is fetched from ServicePump
        // afterwards.
        app.startService(new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", uri));
        Intent error = awaitBroadcast(seen, i -> action(i).endsWith("AudioCache.broadcast.ERROR"));

        // The error message must name the refused content type.
        assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("text/html"));
        AudioCacheService cache = ServicePump.get(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cacheMapSurvivesASaveAndALoad() throws Exception {
        String key = "test_cache.dat";
        String uri = FILES + "remote_596930.ogg";
        // START creates the service, so its cache can be filled by hand before SAVE_CACHE writes
        // it under key.
        app.startService(new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class));
        ServicePump.run();
        AudioCacheService cache = ServicePump.get(AudioCacheService.class);
        cache.cache.setFileName(uri, "a.ogg");
        cache.setCached(uri, true);
        cache.setProgress(uri, 42);
        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        app.startService(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FILENAME", key));
        // Waiting for SAVED before the reset makes sure the file was fully written before the old
        // service is dropped.
        awaitBroadcast(seen, i -> action(i).endsWith("AudioCache.broadcast.SAVED"));

        // A new process: the old service gone, an empty registry and a new service.
        ServicePump.reset();
        app.startService(new Intent(PKG + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FILENAME", key));
        // Polled, because the loaded cache is only registered under key once LOAD_CACHE has been
        // handled.
        until(() -> AudioCacheService.getCache(key) != null);

        // All four fields set before saving must come back unchanged after the load.
        CacheItem item = AudioCacheService.getCache(key).getItem(uri);
        assertTrue(item.cached);
        assertEquals("a.ogg", item.filePath);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
    }

    private void wifi(NetworkInfo.State state) {
        // Only works for a State whose name also exists in DetailedState, such as CONNECTED or
        // DISCONNECTED; valueOf throws for a name that does not.
        NetworkInfo.DetailedState detailed = NetworkInfo.DetailedState.valueOf(state.name());
        // Marks a wifi network as available with the given state and subtype 0.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** The cache status that the row of uri shows. */
    private static String rowStatus(Activity screen, String uri) {
        // Reads the text of the row's cache_status view, as the screen shows it.
        return String.valueOf(((TextView) Screens.row(screen, rowOf(screen, uri)).findViewById(R.id.cache_status)).getText());
    }

    /** Picks the context menu entry of group for the row of uri. */
    private static int select(Activity screen, int group, String uri) {
        int row = rowOf(screen, uri);
        // Fails the test if the menu entry could not be picked; the returned row lets callers
        // compare it with the player's index.
        assertTrue(Screens.select(screen, row, group));
        return row;
    }

    private static int rowOf(Activity screen, String uri) {
        // A linear scan that compares uris exactly; the first matching row wins.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int row = 0; row < adapter.getItemCount(); row++) {
            if (uri.equals(adapter.getItem(row).uri)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + uri);
    }
}
