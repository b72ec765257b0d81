/*
 * Drives playback end to end: each test opens one screen, taps its views or menu entries, lets
 * ServicePump run the service starts those taps send, and then reads both AudioService and the
 * screen's views. Time is simulated, so advance moves the main looper's clock, and position
 * updates, the paused time's blinking and track completion happen at known points. setUp resets
 * the pump and the host before each test, so every screen in a test talks to the one service read
 * from ServicePump. Where a test needs particular shuffle or repeat modes, saveModes is called
 * before the screen is opened.
 */
package com.mivorio.dev905094.app1036756;

import static com.mivorio.dev905094.app1036756.Screens.open;
import static com.mivorio.dev905094.app1036756.Screens.prefs;
import static com.mivorio.dev905094.app1036756.Screens.row;
import static com.mivorio.dev905094.app1036756.Screens.rowMenu;
import static com.mivorio.dev905094.app1036756.Screens.saveModes;
import static com.mivorio.dev905094.app1036756.Screens.select;
import static com.mivorio.dev905094.app1036756.Screens.startServer;
import static com.mivorio.dev905094.app1036756.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev905094.app1036756.AudioService.State;
import com.mivorio.dev905094.app1036756.Playlist.RepeatMode;
import com.mivorio.dev905094.app1036756.Playlist.ShuffleMode;
import com.mivorio.stubs.ScreenHost;
import com.mivorio.stubs.ServicePump;
import com.mivorio.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Playback through the three screens and AudioService: ShadowMediaPlayer plays every
 * track for 3 s, and the main looper's clock is advanced for positions, blinking and completion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The service instance every screen in the test is bound to. All checks of state, position,
     * playlist and modes read it, not the views.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Cleared before the host is prepared and before the service is fetched, so nothing queued
        // by an earlier test reaches this one.
        ServicePump.reset();
        ScreenHost.prepareHost();
        // The screens are bound to it, and every start reaches it
        service = ServicePump.get(AudioService.class);
    }

    @Test
    public void tapOnRowPlaysTrackAndTimeFollows() throws Exception {
        Audio596930 screen = open(Audio596930.class);
        tap(row(screen, 0));
        assertEquals(State.Playing, service.getState());
        assertEquals("Low Chime", text(screen, R.id.track_title));
        // Every track lasts 3 s under ShadowMediaPlayer, so the total reads 0:03 whichever track
        // is tapped.
        assertEquals("0:03", text(screen, R.id.time_total));
        // While playing, pause is shown and play is gone; the stop and error tests check the
        // reverse.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // 1200 ms rather than exactly 1000 keeps the check off the one-second boundary, so the
        // time reads 0:01.
        advance(1200);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void pauseMakesTimeBlinkAndPlayResumes() throws Exception {
        Audio596935 screen = open(Audio596935.class);
        tap(screen.findViewById(R.id.play));
        assertEquals("Rising Sweep", text(screen, R.id.track_title));
        // One second of play first, so the paused position is above zero and a frozen position can
        // be told apart from a reset.
        advance(1000);

        tap(screen.findViewById(R.id.pause));
        assertEquals(State.Paused, service.getState());
        // Recorded so the checks below can show that the position does not move while paused and
        // grows once play resumes.
        int pausedAt = service.getCurrentPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time toggles every 500 ms: invisible at 500, visible again at 1000,
        // invisible at 1500.
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // After 1.5 s of looper time the position still equals pausedAt.
        assertEquals(pausedAt, service.getCurrentPosition());

        tap(screen.findViewById(R.id.play));
        assertEquals(State.Playing, service.getState());
        // The blink had left the time invisible; resuming shows it at once and it stays visible a
        // second later.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        advance(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.getCurrentPosition() > pausedAt);
    }

    @Test
    public void stopResetsTimeToZero() throws Exception {
        Audio596932 screen = open(Audio596932.class);
        // Row 1 on this screen is the track titled Bell 2.
        tap(row(screen, 1));
        advance(1200);
        assertEquals("Bell 2", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));

        tap(screen.findViewById(R.id.stop));
        assertEquals(State.Stopped, service.getState());
        // Stop sets the time, the seek bar and the title back, not just the state.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPrevMoveTrackAndRepeatAllWrapsAround() throws Exception {
        // Sequential order with repeat over all tracks, so Prev on the first track wraps.
        saveModes("SEQUENTIAL", "ALL_TRACKS");
        Audio596930 screen = open(Audio596930.class);
        tap(row(screen, 0));

        // Prev from index 0 wraps to index 4, the last of the five tracks.
        tap(screen.findViewById(R.id.prev));
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertEquals("Live Stream", text(screen, R.id.track_title));

        // Two Nexts from index 4: the first wraps to 0, the second reaches 1.
        tap(screen.findViewById(R.id.next));
        tap(screen.findViewById(R.id.next));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("High Chime", text(screen, R.id.track_title));
        assertEquals(State.Playing, service.getState());

        // A finished track moves on by itself
        advance(3100);
        // 3100 ms is just past the 3 s track, so completion moves index 1 on to 2 while still
        // playing.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Pulse", text(screen, R.id.track_title));
    }

    @Test
    public void withRepeatOffNextStaysOnLastTrackAndItsEndStops() throws Exception {
        // No saveModes call here, so the screen starts with the stored default modes; the test
        // relies on repeat being off.
        Audio596932 screen = open(Audio596932.class);
        // Row 4 (the live stream) is below the rows laid out: it is reached with Next
        tap(row(screen, 2));
        // From row 2, two Nexts reach index 4, the last track.
        for (int i = 0; i < 2; i++) {
            tap(screen.findViewById(R.id.next));
        }
        assertEquals("Live Stream", text(screen, R.id.track_title));
        advance(1000);

        // Next at the end neither wraps nor starts the track again
        tap(screen.findViewById(R.id.next));
        // Still on index 4 and still playing: Next at the last track is ignored.
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertEquals(State.Playing, service.getState());
        // A position of at least 1000 shows that the track was not restarted from zero.
        assertTrue(service.getCurrentPosition() >= 1000);

        // 1000 + 2500 ms passes the 3 s end; with no track after it, the service stops and play is
        // shown again.
        advance(2500);
        assertEquals(State.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingSeekBarSeeks() throws Exception {
        Audio596935 screen = open(Audio596935.class);
        tap(row(screen, 1));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's max equals the 3000 ms duration, so its progress is in milliseconds.
        assertEquals(3000, seekBar.getMax());

        // The listener is called directly with fromUser true, as a drag would call it; 2000 ms is
        // shown as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // Lets the work the listener posted run before the position is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void rowMenuPlaysPausesResetsAndStops() throws Exception {
        Audio596930 screen = open(Audio596930.class);
        // Opens row 2's menu and picks an entry by number; what each entry does is checked by the
        // assertions right after the call.
        rowMenu(screen, 2, 14);
        assertEquals("Pulse", text(screen, R.id.track_title));
        assertEquals(State.Playing, service.getState());
        advance(1500);

        rowMenu(screen, 2, 16);
        assertEquals(State.Paused, service.getState());
        // The position is at least the 1500 ms played, so this entry paused without resetting.
        assertTrue(service.getCurrentPosition() >= 1500);

        rowMenu(screen, 2, 18);
        // This entry brings the position back to 0 but leaves the state Paused.
        assertEquals(0, service.getCurrentPosition());
        assertEquals(State.Paused, service.getState());

        rowMenu(screen, 2, 17);
        assertEquals(State.Stopped, service.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSaveModePushItAndToast() throws Exception {
        Audio596932 screen = open(Audio596932.class);
        tap(row(screen, 1));

        // No pump after this click: the assertions show that the pref, the service's mode and the
        // toast are all set during the click itself.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The playing track stays current and moves to the top of the new order
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Bell 2", service.getPlaylist().getCurrentItem().title);

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // Under ONE_TRACK the end of the 3 s track plays Bell 2 again instead of moving on.
        advance(3100);
        assertEquals(State.Playing, service.getState());
        assertEquals("Bell 2", service.getCurrentItem().title);
    }

    @Test
    public void shuffleRedrawsTheRowsAndATapPlaysTheRowShown() throws Exception {
        // Starts sequential with repeat off; the tap on the shuffle indicator then turns shuffle
        // on.
        saveModes("SEQUENTIAL", "OFF");
        Audio596930 screen = open(Audio596930.class);
        tap(screen.findViewById(R.id.indicator_shuffle));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Each row's title must equal the adapter item at that position, so the rows were redrawn
        // in the shuffled order.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(adapter.getItem(i).title, rowTitle(screen, i));
        }

        // The title is read before the tap, so the check uses the row as it was shown after
        // shuffling.
        String shown = rowTitle(screen, 2);
        tap(row(screen, 2));
        assertEquals(shown, service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatSubmenusSaveModeAndPushIt() throws Exception {
        Audio596935 screen = open(Audio596935.class);
        tap(row(screen, 0));

        // Menu items go straight to onOptionsItemSelected, and no pump is needed for the modes to
        // reach the prefs and the service.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(RepeatMode.OFF, service.getRepeatMode());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void failingTrackEndsInErrorShownAsTitle() throws Exception {
        // Registers an IOException for the live stream's data source, so setting that track's
        // source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"),
                new IOException("stream server down"));
        Audio596932 screen = open(Audio596932.class);
        // Row 4 holds the live stream whose source was set to fail.
        select(screen, 4, 14);
        // Runs the start that select sent, so the failure happens before the checks.
        ServicePump.run();

        assertEquals(State.Stopped, service.getState());
        // The error is reported in the title view, with the track's title in the message.
        assertEquals("Unable to play Live Stream", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void finishedDownloadPlaysAfterLoadingItsPlaylist() throws Exception {
        // A local stream server for the download; it is stopped in finally even when an assertion
        // fails.
        StreamServer server = startServer();
        try {
            Audio596930 downloads = open(Audio596930.class);
            // The service holds another screen's playlist when the download ends, so the PLAY it
            // sends has Audio596930's manager load that playlist first (PLAYLIST_LOAD_INTENT)
            Audio596935 other = open(Audio596935.class);
            tap(row(other, 0));
            // The service now holds the playlist of Audio596935, not that of the downloads screen.
            assertEquals("Rising Sweep", service.getCurrentItem().title);

            // Chooses an entry on row 3 of the downloads screen; the test then waits for that
            // track to become current.
            select(downloads, 3, 11);
            // until waits for the title instead of asserting at once, since the download takes an
            // unknown time.
            until(() -> "Remote Chime".equals(service.getCurrentItem().title));

            assertEquals("Remote Chime", service.getCurrentItem().title);
            assertEquals(State.Playing, service.getState());
            // Item 0 being Low Chime shows the service switched to Audio596930's playlist before
            // playing.
            assertEquals("Low Chime", service.getPlaylist().getItem(0).title);
            // The finished download plays as a local track, not as a stream.
            assertFalse(service.isStreaming());
            assertEquals("Remote Chime", text(downloads, R.id.track_title));
        } finally {
            server.stop();
        }
    }

    /** A tap, and the services it starts run. */
    private static void tap(View view) throws Exception {
        view.performClick();
        ServicePump.run();
    }

    private static String rowTitle(Activity screen, int position) {
        // String.valueOf turns the CharSequence into a String, so assertEquals compares text
        // rather than objects.
        return String.valueOf(((TextView) row(screen, position).findViewById(R.id.title)).getText());
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static void advance(long millis) {
        // Runs every main-looper task due within millis and moves the shadow clock forward; tasks
        // posted for later run only once the clock reaches their time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
