/*
 * Opens each of the three playlist screens under Robolectric and checks what a user sees. The
 * shuffle and repeat modes are saved to the screens' preferences before each screen is built, so
 * the row order, the indicator tint and the menu's checked items all follow them. build keeps
 * every controller in OPENED, and the @After method takes each one through pause, stop and
 * destroy, so no screen's receiver sees the next test's broadcasts. ServicePump drives the
 * services synchronously between steps. The refresh test watches Audio596932's playlist manager
 * broadcasts to check the spinner state at the moment each one arrives.
 */
package com.mivorio.dev905094.app1036756;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivorio.stubs.ScreenHost;
import com.mivorio.stubs.ServicePump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The three playlist screens as a user sees them: title, rows, transport bar and options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** Screens opened by the test; stopped after it, so no receiver outlives it. */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    /**
     * Each test starts with no services and a freshly prepared host.
     */
    @Before
    public void setUp() {
        ServicePump.reset();
        ScreenHost.prepareHost();
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> controller : OPENED) {
            // Takes the screen down through the lifecycle in order, so its receivers are
            // unregistered.
            controller.pause().stop().destroy();
        }
        // OPENED is static and shared across tests, so it must be emptied after each one.
        OPENED.clear();
    }

    private static <T extends Activity> T build(Class<T> type) {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // toolbar menu exists on return.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** Saves the modes where the screens keep them, then opens the screen and runs its services. */
    private static <T extends Activity> T open(Class<T> type, String shuffle, String repeat) throws Exception {
        // The modes are committed before the build, since the checks expect the screen to show
        // them from the moment it opens.
        Screens.saveModes(shuffle, repeat);
        return Screens.shown(build(type));
    }

    private static Menu menu(Activity activity) {
        // The options menu lives on the toolbar, so its items are found there.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Title in the toolbar, the laid-out rows' titles, the transport bar and its indicators. */
    private static void assertOpens(Activity activity, String title, String... rows) {
        // Both the activity's title and the toolbar's must show the screen name.
        assertEquals(title, String.valueOf(activity.getTitle()));
        assertEquals(title, String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        // A 480 by 4000 pixel exact size makes room for every row, so the RecyclerView lays them
        // all out as children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            shown.add(String.valueOf(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText()));
        }
        // the saved mode is SHUFFLE: the order is the playlist's, the rows are the arrays'
        Collections.sort(shown);
        List<String> expected = new ArrayList<>(Arrays.asList(rows));
        // Sorting both lists compares the sets of titles, since shuffle makes the order vary from
        // run to run.
        Collections.sort(expected);
        assertEquals(expected, shown);

        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        // All transport buttons and both mode indicators are visible.
        for (int id : new int[] {R.id.prev, R.id.play, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Nothing is playing, so Pause is hidden while Play shows.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // the ad slot went through AdHelper.loadAd, which hides it
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        // SHUFFLE and ONE_TRACK saved: both indicators take the accent of the play button
        PorterDuffColorFilter on = (PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(on, repeat.getColorFilter());
        // ONE_TRACK also changes the repeat indicator's icon, not just its tint.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void audio596930OpensWithTitleRowsAndTransportBar() throws Exception {
        assertOpens(open(Audio596930.class, "SHUFFLE", "ONE_TRACK"), "Audio 596930",
                "Low Chime", "High Chime", "Pulse", "Remote Chime", "Live Stream");
    }

    @Test
    public void audio596932OpensWithTitleRowsAndTransportBar() throws Exception {
        assertOpens(open(Audio596932.class, "SHUFFLE", "ONE_TRACK"), "Audio 596932",
                "Bell 1", "Bell 2", "Bell 3", "Remote Bell", "Live Stream");
    }

    @Test
    public void audio596935OpensWithTitleRowsAndTransportBar() throws Exception {
        assertOpens(open(Audio596935.class, "SHUFFLE", "ONE_TRACK"), "Audio 596935",
                "Rising Sweep", "Falling Sweep", "Remote Sweep", "Live Stream");
    }

    /** Submenus checked from the saved modes; refresh only on the expandable Audio596932. */
    @Test
    public void optionsMenuChecksSavedModesAndOffersRefreshOnlyForExpandableList() throws Exception {
        // Each case gives the screen class, the saved shuffle and repeat modes, the shuffle and
        // repeat items that must be checked, and whether a refresh item exists.
        Object[][] cases = {
                {Audio596930.class, "SHUFFLE", "ALL_TRACKS", R.id.shuffle_mode_on, R.id.repeat_mode_all, false},
                {Audio596932.class, "SEQUENTIAL", "ONE_TRACK", R.id.shuffle_mode_off, R.id.repeat_mode_single, true},
                {Audio596935.class, "SHUFFLE", "OFF", R.id.shuffle_mode_on, R.id.repeat_mode_off, false},
        };
        for (Object[] c : cases) {
            // The class literals are cast to Class<Activity> so that open returns an Activity.
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<Activity>) c[0], (String) c[1], (String) c[2]);
            Menu menu = menu(activity);
            String name = activity.getClass().getSimpleName();
            assertTrue(name, menu.findItem((Integer) c[3]).isChecked());
            assertTrue(name, menu.findItem((Integer) c[4]).isChecked());
            // The opposite shuffle item is derived from the expected one: for SEQUENTIAL, c[3] is
            // shuffle_mode_off, so shuffle_mode_on must be unchecked.
            int otherShuffle = (Integer) c[3] == R.id.shuffle_mode_on ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            assertFalse(name, menu.findItem(otherShuffle).isChecked());
            // c[5] is a boxed Boolean, compared with whether findItem found a refresh item.
            assertEquals(name, c[5], menu.findItem(R.id.refresh) != null);
        }
    }

    /**
     * Refresh on Audio596932: the spinner shows from the request until the manager reports the
     * list expanded (at the first open, where no JSON exists yet, and on refresh), then collapses;
     * and it shows on a screen opened while the manager is expanding.
     */
    @Test
    public void refreshShowsSpinnerWhileManagerExpands() throws Exception {
        // A one-slot array lets the receiver, registered before the screen exists, read the screen
        // assigned later.
        final Activity[] screen = new Activity[1];
        final List<Boolean> spinningWhenExpanded = new ArrayList<>();
        IntentFilter expanded = new IntentFilter(
                "com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        // registered before the screen's own receiver, so it sees the item before the screen acts
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records whether the spinner is showing at each PLAYLIST_EXPANDED broadcast.
                spinningWhenExpanded.add(menu(screen[0]).findItem(R.id.refresh).isActionViewExpanded());
            }
        }, expanded);
        screen[0] = build(Audio596932.class);
        // Runs the first expansion, which starts because no JSON exists yet; the spinner has
        // collapsed again once it is done.
        ServicePump.run();
        MenuItem refresh = menu(screen[0]).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        // Refresh is handled (true) and at once swaps the item for a ProgressBar action view.
        assertTrue(screen[0].onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // peek leaves the EXPAND intent queued for ServicePump to run.
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.action.EXPAND", expand.getAction());

        ServicePump.run();
        // Two broadcasts so far, the first open's and the refresh's, and the spinner was showing
        // at each.
        assertEquals(Arrays.asList(true, true), spinningWhenExpanded);
        assertFalse(refresh.isActionViewExpanded());
        // After expansion the adapter holds the five tracks.
        assertEquals(5, ((RecyclerView) screen[0].findViewById(R.id.recycler)).getAdapter().getItemCount());

        // a cancel stops the manager: the refresh after it starts a new one, which expands
        RuntimeEnvironment.getApplication().startService(new Intent(
                "com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.action.CANCEL", null,
                RuntimeEnvironment.getApplication(), Audio596932_PlaylistManager.class));
        // Runs the cancel, so the next refresh has to start a fresh expansion.
        ServicePump.run();
        assertTrue(screen[0].onOptionsItemSelected(refresh));
        ServicePump.run();
        // The third broadcast comes from the refresh after the cancel, again with the spinner
        // showing.
        assertEquals(Arrays.asList(true, true, true), spinningWhenExpanded);
        assertFalse(refresh.isActionViewExpanded());

        // a screen opened while its manager expands shows the spinner as soon as its menu exists
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // The new screen's spinner is expanded from its menu's creation, before any broadcast.
        assertTrue(menu(build(Audio596932.class)).findItem(R.id.refresh).isActionViewExpanded());
    }

    /** Go to current track shows its toast on each screen. */
    @Test
    public void gotoCurrentTrackShowsToast() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio596930.class, Audio596932.class, Audio596935.class)) {
            // SEQUENTIAL and OFF, with no track picked yet.
            Activity activity = open(type, "SEQUENTIAL", "OFF");
            // Clears toasts from earlier screens, so only this screen's toast is checked.
            ShadowToast.reset();
            assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track)));
            // With no current track, the screen only shows the no_current_track message.
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The options menu's Stop sends STOP to AudioService, which stops itself (a new process a screen). */
    @Test
    public void stopFromOptionsMenuStopsAudioService() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio596930.class, Audio596932.class, Audio596935.class)) {
            // Resets ServicePump for each screen, so the AudioService checked below is the one
            // this screen's Stop reached.
            setUp();
            Activity activity = open(type, "SEQUENTIAL", "OFF");
            assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.stop)));
            // peek leaves the STOP intent for ServicePump to deliver.
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            assertEquals("com.mivorio.dev905094.app1036756.audio.action.STOP", stop.getAction());

            ServicePump.run();
            AudioService service = ServicePump.get(AudioService.class);
            assertTrue(service.isStopped());
            // The service ended itself through stopSelf, not from outside.
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
