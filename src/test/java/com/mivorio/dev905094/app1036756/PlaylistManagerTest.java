/*
 * Checks the four playlist managers, IntentServices that load, expand, save and cancel a playlist
 * file and report each step as a local broadcast. The receiver registered in setUp records every
 * broadcast; seen filters them per manager into KIND or KIND:STATUS strings, and await loops until
 * an expected one appears. The Manager table holds, per manager, its number, screen, service class
 * and static status, current-playlist and field accessors, so one loop runs the same scenario
 * against all four. Screens are also opened to check that their lists match what rowsOfArrays
 * builds straight from the resource arrays.
 */
package com.mivorio.dev905094.app1036756;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.mivorio.stubs.ScreenHost;
import com.mivorio.stubs.ServicePump;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * The four playlist managers driven by the intents the screens send, and the screens' lists that
 * come from their arrays, directly or through the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read and the broadcasts carry, such as FILENAME and
     * STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev905094.app1036756.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the max age given to every load; the stale case backdates a file by
     * two days.
     */
    private static final long ONE_DAY = 86400000L;

    /** One manager: the screen whose arrays it expands, and its static calls. */
    private static final class Manager {
        /**
         * Goes into the action names and the file name.
         */
        final String number;
        /**
         * Prefix of the resource arrays this manager expands, such as Audio596930_track_files.
         */
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * Static reader of the stored status; 596932's is named getStatus, the others readStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /** A field this manager copies from the playlist it expands. */
        final Function<Playlist, Object> copied;

        Manager(String number, String screen, Class<? extends IntentService> type,
                Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Function<Playlist, Object> copied) {
            this.number = number;
            this.screen = screen;
            this.type = type;
            this.status = status;
            this.setCurrent = setCurrent;
            this.current = current;
            this.copied = copied;
        }

        /**
         * For number 596930 and kind action.LOAD this gives
         * com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.action.LOAD; broadcasts use
         * kinds like broadcast.PLAYLIST_SAVED.
         */
        String name(String kind) {
            return "com.mivorio.dev905094.app1036756.Audio" + number + ".PlaylistManager." + kind;
        }

        /**
         * Name of the file under the app's files folder, e.g. Audio596932_playlist.json; the tests
         * check it with getFileStreamPath.
         */
        String file() {
            return "Audio" + number + "_playlist.json";
        }

        /** The empty playlist the screens hand over before EXPAND. */
        Playlist template(Context context) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            // substring(5) drops the leading Audio, so for Audio596932 the path ends in _596932.
            expander.path = screen + "/playlist_1036756_905094_" + screen.substring(5);
            Playlist playlist = expander.build();
            // Set to plain values so that copied can show each manager keeps its own field through
            // expansion, save and load.
            playlist.expansionType = "range";
            playlist.artist = "Artist";
            playlist.fileNamePattern = "bell_%d.ogg";
            playlist.audioPan = 0.25f;
            return playlist;
        }

        /**
         * maxAge bounds how old a saved file may be; an older one is refused as STALE.
         */
        Intent load(Context context, long maxAge) {
            Intent intent = new Intent(name("action.LOAD"), null, context, type);
            intent.putExtra(EXTRA + "FILENAME", file());
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
            return intent;
        }

        Intent expand(Context context) {
            Resources res = context.getResources();
            Intent intent = new Intent(name("action.EXPAND"), null, context, type);
            // Each array extra is the resource id looked up by name, e.g. Audio596932_track_files
            // for FILES_RES_ID.
            for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                    {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
                intent.putExtra(EXTRA + extra[0],
                        res.getIdentifier(screen + "_track_" + extra[1], "array", context.getPackageName()));
            }
            intent.putExtra(EXTRA + "FILENAME", file());
            // Has the manager write the file after expanding, so PLAYLIST_SAVED follows
            // PLAYLIST_EXPANDED.
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            return intent;
        }

        Intent save(Context context) {
            // Carries only the file name; the manager saves the playlist it holds as current.
            Intent intent = new Intent(name("action.SAVE"), null, context, type);
            intent.putExtra(EXTRA + "FILENAME", file());
            return intent;
        }
    }

    /**
     * Index 2 is Audio596932, the one screen whose arrays hold a template entry, which the
     * expandable-screen test uses.
     */
    private static final Manager[] MANAGERS = {
        // Nothing in the app drives 596876's manager; it repeats 596930's, so it expands 596930's arrays.
        new Manager("596876", "Audio596930", Audio596876_PlaylistManager.class,
                Audio596876_PlaylistManager::readStatus, Audio596876_PlaylistManager::setCurrentPlaylist,
                Audio596876_PlaylistManager::getCurrentPlaylist, p -> p.expansionType),
        new Manager("596930", "Audio596930", Audio596930_PlaylistManager.class,
                Audio596930_PlaylistManager::readStatus, Audio596930_PlaylistManager::setCurrentPlaylist,
                Audio596930_PlaylistManager::getCurrentPlaylist, p -> p.artist),
        new Manager("596932", "Audio596932", Audio596932_PlaylistManager.class,
                Audio596932_PlaylistManager::getStatus, Audio596932_PlaylistManager::setCurrentPlaylist,
                Audio596932_PlaylistManager::getCurrentPlaylist, p -> p.fileNamePattern),
        new Manager("596935", "Audio596935", Audio596935_PlaylistManager.class,
                Audio596935_PlaylistManager::readStatus, Audio596935_PlaylistManager::setCurrentPlaylist,
                Audio596935_PlaylistManager::getCurrentPlaylist, p -> p.audioPan),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order, for all four managers; tests clear it between
     * phases.
     */
    private final List<Intent> received = new ArrayList<>();
    /** The open screen, closed after the test so that its receivers go. */
    private ActivityController<? extends Activity> screen;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        ServicePump.reset();
        ScreenHost.prepareHost();
        IntentFilter filter = new IntentFilter();
        // One filter for all twenty actions, four managers times five kinds.
        for (Manager m : MANAGERS) {
            for (String kind : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.name("broadcast." + kind));
            }
        }
        // Lets broadcasts sent with the default category still match, since every category of an
        // intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The managers' broadcasts are local, so the receiver is registered with
        // LocalBroadcastManager, not the application.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Null in tests that drive the services only.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** The broadcasts of one manager so far, as "KIND" or "KIND:STATUS". */
    private List<String> seen(Manager m) {
        List<String> kinds = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            if (action.startsWith(m.name("broadcast."))) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Action ...broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
                // PLAYLIST_NOT_LOADED:NOT_FOUND; one with no status stays a bare kind.
                kinds.add(action.substring(m.name("broadcast.").length()) + (status == null ? "" : ":" + status));
            }
        }
        return kinds;
    }

    /** Waits (10 s at most) for a broadcast of the manager; pump: runs the started services too. */
    private List<String> await(Manager m, String expected, boolean pump) throws Exception {
        BooleanSupplier done = () -> seen(m).contains(expected);
        // The deadline is wall-clock time, so the loop ends after 10 s even if no broadcast ever
        // comes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // With pump, ServicePump runs the services screens started; without it the main looper
            // is idled so posted broadcasts are delivered, with a 10 ms sleep between rounds.
            if (pump) {
                ServicePump.run();
            } else {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
        // Checked again after the loop, so a broadcast that arrives in the last round still
        // passes.
        if (!done.getAsBoolean()) {
            fail("Audio" + m.number + ": no " + expected + " in " + seen(m));
        }
        // The full list goes back so callers can check the order of every broadcast, not just the
        // awaited one.
        return seen(m);
    }

    private static void send(ServiceController<? extends IntentService> service, Intent intent) {
        // No flags and start id 1; each send hands one intent to a service that was created once
        // and is reused.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static List<String> rows(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return rows(adapter == null ? 0 : adapter.getItemCount(), adapter::getItem);
    }

    private static List<String> rows(int count, IntFunction<AudioItem> items) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AudioItem item = items.apply(i);
            // The type name is lowercased so it compares with the array strings, such as asset.
            rows.add(row(item.type.name().toLowerCase(Locale.ROOT), item.uri, item.title, item.description));
        }
        return rows;
    }

    private static String row(String type, String uri, String title, String description) {
        return type + " | " + uri + " | " + title + " | " + description;
    }

    /** The rows a screen's arrays give, its {1-3} template entry read as three asset tracks. */
    private List<String> rowsOfArrays(String screen) {
        Resources res = app.getResources();
        String[][] arrays = new String[4][];
        String[] names = {"types", "files", "titles", "descriptions"};
        for (int i = 0; i < 4; i++) {
            // Reads the four arrays named <screen>_track_<suffix>; they are read by index, so they
            // must all be the same length.
            arrays[i] = res.getStringArray(res.getIdentifier(screen + "_track_" + names[i], "array", app.getPackageName()));
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < arrays[0].length; i++) {
            // A template entry stands for three asset tracks, with n from 1 to 3 put into its
            // file, title and description; bell_{1-3}.ogg gives bell_1.ogg, bell_2.ogg and
            // bell_3.ogg. Other entries give one row with their own type.
            boolean template = arrays[0][i].equals("template");
            for (int n = 1; n <= (template ? 3 : 1); n++) {
                String number = String.valueOf(n);
                rows.add(row(template ? "asset" : arrays[0][i], arrays[1][i].replace("{1-3}", number),
                        arrays[2][i].replace("{1-3}", number), arrays[3][i].replace("{1-3}", number)));
            }
        }
        return rows;
    }

    @Test
    public void fixedScreenOpensWithTheTracksOfItsArrays() throws Exception {
        // setup takes the screen through create, start and resume.
        screen = Robolectric.buildActivity(Audio596930.class).setup();
        // Runs any service a screen started, so a manager that was used would have written its
        // file and status by now.
        ServicePump.run();
        assertEquals(rowsOfArrays("Audio596930"), rows(screen.get()));
        // Built right away, without the manager.
        assertEquals(PlaylistStatus.UNKNOWN, Audio596930_PlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath("Audio596930_playlist.json").exists());
    }

    @Test
    public void expandableScreenIsExpandedAndSavedByItsManagerThenLoaded() throws Exception {
        // MANAGERS[2] is Audio596932's manager.
        Manager m = MANAGERS[2];
        screen = Robolectric.buildActivity(Audio596932.class).setup();
        // The order shows that a load finding no file came first, then expansion, then the save
        // that expansion asks for.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                await(m, "PLAYLIST_SAVED", true));
        assertTrue(app.getFileStreamPath(m.file()).exists());
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        assertEquals(rowsOfArrays("Audio596932"), rows(screen.get()));
        // Closed so that the second opening starts from the saved file, not from this screen's
        // list.
        screen.pause().stop().destroy();

        // Opened again, the screen shows the saved list.
        received.clear();
        screen = Robolectric.buildActivity(Audio596932.class).setup();
        await(m, "PLAYLIST_LOADED", true);
        assertEquals(rowsOfArrays("Audio596932"), rows(screen.get()));
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            // Created only; intents reach it one at a time through send.
            ServiceController<? extends IntentService> service = Robolectric.buildService(m.type).create();
            Playlist template = m.template(app);
            // The manager expands the playlist it holds as current, so the template is set first;
            // its id must come through unchanged.
            m.setCurrent.accept(template);
            send(service, m.expand(app));
            // No pump: the service is driven directly, so only the main looper is idled.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), await(m, "PLAYLIST_SAVED", false));
            Playlist expanded = m.current.get();
            assertEquals(template.id, expanded.id);
            assertEquals(rowsOfArrays(m.screen), rows(expanded.size(), expanded::getItem));
            assertTrue(app.getFileStreamPath(m.file()).exists());

            // The screens hand over their list with new modes and save it; a load gives it back.
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            expanded.setCurrentIndex(1);
            received.clear();
            send(service, m.save(app));
            assertEquals(List.of("PLAYLIST_SAVED"), await(m, "PLAYLIST_SAVED", false));
            // Cleared so that the load must read the file rather than hand back the object in
            // memory.
            m.setCurrent.accept(null);
            send(service, m.load(app, ONE_DAY));
            // received was not cleared after the save, so its PLAYLIST_SAVED is still first.
            assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), await(m, "PLAYLIST_LOADED", false));
            Playlist loaded = m.current.get();
            assertTrue(loaded.matches(expanded));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(1, loaded.getCurrentIndex());
            // copied picks one field per manager; equal values show that field came from the
            // template through expansion, save and load.
            assertEquals(m.copied.apply(template), m.copied.apply(loaded));
            // A load within the max age leaves FRESH.
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            service.destroy();
        }
    }

    @Test
    public void eachManagerReportsAMissingPlaylistAndRefusesAStaleOrUnreadableOne() throws Exception {
        for (Manager m : MANAGERS) {
            ServiceController<? extends IntentService> service = Robolectric.buildService(m.type).create();
            // No file exists yet for this manager, so the load reports NOT_FOUND.
            send(service, m.load(app, ONE_DAY));
            await(m, "PLAYLIST_NOT_LOADED:NOT_FOUND", false);
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));

            // A file saved two days ago.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.path = m.screen + "/stale";
            new Playlist.PlaylistLoader(expander.build()).save(app, m.file());
            File file = app.getFileStreamPath(m.file());
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The stored timestamp is moved back two days, beyond the one-day max age.
            json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            send(service, m.load(app, ONE_DAY));
            await(m, "PLAYLIST_NOT_LOADED:STALE", false);
            assertEquals(PlaylistStatus.STALE, m.status.apply(app));
            // A refused load leaves the manager with no current playlist.
            assertNull(m.current.get());

            // A file that is no playlist: a load error, and no longer loading.
            Files.write(file.toPath(), "{".getBytes(StandardCharsets.UTF_8));
            send(service, m.load(app, ONE_DAY));
            await(m, "PLAYLIST_NOT_LOADED:ERROR_LOADING", false);
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
            service.destroy();
        }
    }

    @Test
    public void eachManagerRefusesWhatComesAfterCancel() throws Exception {
        for (Manager m : MANAGERS) {
            ServiceController<? extends IntentService> service = Robolectric.buildService(m.type).create();
            Playlist template = m.template(app);
            m.setCurrent.accept(template);
            // CANCEL goes first, so the expand and the load sent after it are both refused with a
            // cancelled status.
            send(service, new Intent(m.name("action.CANCEL"), null, app, m.type));
            send(service, m.expand(app));
            send(service, m.load(app, ONE_DAY));
            assertEquals(List.of("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"),
                    await(m, "ERROR:CANCELLED_LOADING", false));
            // The very template object is still current, not an expanded copy.
            assertSame(template, m.current.get());
            assertFalse(app.getFileStreamPath(m.file()).exists());
            // The status follows the last refused request, the load.
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
            service.destroy();
        }
    }
}
