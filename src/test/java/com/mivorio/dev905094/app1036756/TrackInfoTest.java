/*
 * Robolectric tests of the track-info flow: choosing the context-menu entry for a row shows the
 * progress dialog while background work gathers data, then the info dialog with title, description
 * and whatever else was found. Live-stream rows ask the StreamServer's status page through
 * StreamInfoTask. Asset rows read tags through MediaMetadataRetriever, whose shadow answers from
 * metadata the test registers under a data-source key. setUp gives each test a fresh service state
 * and host, and tearDown closes whatever connection or server the test opened. Every wait goes
 * through trackInfo or idle, which run the main looper so that posted results reach the screen.
 */
package com.mivorio.dev905094.app1036756;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info (context menu group 6): progress dialog 3, then the info dialog 2, on each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The first test reads from this url right after Screens.startServer, so it relies on that
     * server listening on DEFAULT_PORT.
     */
    private static final String LIVE = "http://127.0.0.1:" + StreamServer.DEFAULT_PORT + "/stream";

    /**
     * Each of these three stays null unless a test opens it, and tearDown cleans up only the ones
     * that are set.
     */
    private StreamServer server;
    private HttpURLConnection listener;
    private HttpServer badServer;

    @Before
    public void setUp() {
        ServicePump.reset();
        ScreenHost.prepareHost();
    }

    /**
     * Runs even when a test fails, so a server left running cannot keep its port taken for the
     * next test.
     */
    @After
    public void tearDown() {
        if (listener != null) {
            listener.disconnect();
        }
        if (server != null) {
            server.stop();
        }
        if (badServer != null) {
            badServer.stop(0);
        }
    }

    @Test
    public void liveStreamShowsTheServersListenersAndBitrate() throws Exception {
        server = Screens.startServer();
        server.setBitrate(64);
        // One client reading the stream counts as a listener.
        listener = (HttpURLConnection) new URL(LIVE).openConnection();
        // A successful read proves that the handler has run, and the handler counts the client as
        // a listener before it sends anything, so the status the screen fetches next already
        // includes this client.
        InputStream in = listener.getInputStream();
        assertTrue(in.read(new byte[44]) > 0);
        Audio596930 screen = Screens.open(Audio596930.class);

        // Row 4 of this screen is the live stream, as the title check below shows.
        Dialog info = trackInfo(screen, 4);

        String status = text(info, R.id.shoutcast_text);
        // With exactly one client reading, the expected listener line is formatted with 1 and 1.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        // setBitrate changes only the figure the status page reports, so 64 here shows that the
        // dialog prints the server's value.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        // Only the start is checked, so whatever follows the title once a status is known is left
        // open.
        assertTrue(text(info, R.id.title_text).startsWith("Live Stream"));
    }

    @Test
    public void failedStreamStatusIsNotFetchedAgainAndShowsBlankInfo() throws Exception {
        Audio596932 screen = Screens.open(Audio596932.class);

        // Server down (nothing on 127.0.0.1:8765): the first try fails, and the dialog shows only title and description.
        Dialog first = trackInfo(screen, 4);
        // text() asserts that a view is visible, so hidden views are checked through findViewById
        // instead.
        assertEquals(View.GONE, first.findViewById(R.id.shoutcast_text).getVisibility());

        // Even with the server up, the failed url is not queried again. (Android prepares dialog 2
        // on every show; Robolectric only when it creates it, hence the removal.)
        server = Screens.startServer();
        screen.removeDialog(2);
        Dialog second = trackInfo(screen, 4);
        assertEquals(View.GONE, second.findViewById(R.id.shoutcast_text).getVisibility());
        // Exact matches: with no status, nothing is added to the title or to the description.
        assertEquals("Live Stream", text(second, R.id.title_text));
        assertEquals("The live stream of the local stream server.", text(second, R.id.description_text));
    }

    @Test
    public void assetShowsItsTitleArtistAlbumAndYear() throws Exception {
        Audio596935 screen = Screens.open(Audio596935.class);
        // ArtworkLoadTask sets the data source as (FileDescriptor, offset, length); the shadow keys
        // it by the transform of (fd, offset), here the asset's offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built like the transform above, from this asset's own start offset, so the
        // registered tags match the source the task sets.
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio596935/sweep_up.ogg");
        String key = "asset@" + asset.getStartOffset();
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog info = trackInfo(screen, 0);

        // No title tag is registered, so the title comes from the playlist, while artist, album
        // and year come from the tags.
        assertEquals("Rising Sweep", text(info, R.id.title_text));
        assertEquals("Sox", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsBlankInfo() throws Exception {
        Audio596930 screen = Screens.open(Audio596930.class);
        // A playlist folder the apk does not hold.
        ReflectionHelpers.<Playlist>getField(screen, "playlist").folder = "missing";

        Dialog info = trackInfo(screen, 0);

        assertEquals("Low Chime", text(info, R.id.title_text));
        // With nothing read, the tag fields are hidden, while the title and description, which
        // come from the playlist, still show.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A low sine chime, 330 Hz.", text(info, R.id.description_text));
    }

    @Test
    public void progressDialogWithNoPendingItemShowsTheToast() throws Exception {
        Audio596932 screen = Screens.open(Audio596932.class);
        // Android shows dialog 3 again when it restores a screen that had it up, pending item or
        // not. Robolectric restores no managed dialogs, so the test shows it as the restore would.
        screen.showDialog(3);
        // Lets the screen create and prepare the dialog, which then finds no pending item.
        idle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Null means that dialog 3 is no longer among the screen's managed dialogs once the toast
        // is up.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    // The html wrapper of the real page and a refused connection (-1) are covered above.
    @Test
    public void statusLineKeepsCommasInTheTitle() {
        // Worked example: the body text is split at commas. Field 1 gives 2 listeners and field 6
        // gives 128. Everything after the sixth comma, commas included, is the title, with &amp;
        // turned back into &.
        TaskResult result = StreamInfoTask.parse("<HTML><HEAD><TITLE>Status</TITLE></HEAD><BODY>"
                + "2,1,3,32,2,128,Tom, Dick &amp; Harry</BODY></HTML>");

        assertEquals(2, result.currentListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Tom, Dick & Harry", result.getStreamTitle());
    }

    @Test
    public void unparseableStatusPageIsReportedAsMinusThreeWithTheStreamUrl() throws Exception {
        // Port 0 takes any free loopback port, so this server cannot clash with the StreamServer;
        // its page holds no status line.
        badServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badServer.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Server is full</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badServer.start();
        // The task is handed a stream url, while only /7.html on the same host answers.
        String url = "http://127.0.0.1:" + badServer.getAddress().getPort() + "/stream";
        List<Object> calls = new ArrayList<>();

        // The listener records both callbacks in the order they arrive; an error is recorded as
        // the html and the code joined by a space.
        new StreamInfoTask(new TaskHost.TaskListener() {
            @Override
            public void onTaskResult(TaskResult result) {
                calls.add(result);
            }

            @Override
            public void onTaskError(String html, int code) {
                calls.add(html + " " + code);
            }
        }).execute(url);
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper so that
        // callbacks posted from the task's thread are delivered.
        for (int i = 0; i < 200 && calls.size() < 2; i++) {
            idle();
            Thread.sleep(50);
        }

        // The error comes first, carrying the url the task was given and -3. The result callback
        // still fires afterwards, with the shared empty result, since assertSame checks identity.
        assertEquals(url + " -3", calls.get(0));
        assertSame(TaskResult.empty(), calls.get(1));
    }

    /**
     * Picks "Track info" in the row's context menu (group 6, item id = row, as
     * onCreateTrackContextMenu adds it) and waits, at most 10 s, for the info dialog 2.
     */
    private static Dialog trackInfo(Activity screen, int position) throws InterruptedException {
        // Clears the latest-dialog record, so a dialog from an earlier call in the same test
        // cannot be taken for this one.
        ShadowDialog.reset();
        Screens.select(screen, position, 6);
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress dialog appears first; the loop waits for a showing dialog that holds
            // title_text.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        // Reached after 200 rounds of 50 ms, about 10 s, with no info dialog showing.
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void idle() {
        // Runs every task already queued on the main looper; callers alternate it with sleeps so
        // that work posted from other threads gets handled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
