/*
 * Unit checks of Playlist and its nested PlaylistExpander and PlaylistLoader, with no screens or
 * services: cursor movement under each repeat mode, shuffling, a JSON save and load round trip,
 * expansion of template entries, and the three identity checks. list builds asset-only playlists
 * whose file names also serve as titles and descriptions, and uris reads the tracks back in order
 * for comparison.
 */
package com.mivorio.dev905094.app1036756;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivorio.dev905094.app1036756.Playlist.AdvanceMode;
import com.mivorio.dev905094.app1036756.Playlist.RepeatMode;
import com.mivorio.dev905094.app1036756.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules of the playlist model that the screens, the managers and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of asset tracks, each titled and described by its file name. */
    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // The files array is passed three times, as files, titles and descriptions.
        return new Playlist.PlaylistExpander(id, "name").expand(files, files, files, types).build();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUriAt(i));
        }
        return uris;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndWhoAdvances() {
        // A new playlist starts with repeat OFF, which the first checks depend on.
        Playlist p = list("p", "a", "b", "c");
        // OFF: no track after the last or before the first; the cursor stays.
        p.setCurrentIndex(2);
        // -1 means there is no track; at the last track both automatic and manual advance return
        // it.
        assertEquals(-1, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(-1, p.next(AdvanceMode.MANUAL));
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
        // A -1 result leaves the cursor where it was.
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK: a finished track plays again, but Next moves on (and stops at the end).
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // From index 1, automatic advance returns 1 again, while manual advance returns 2 and
        // moves the cursor, so the next manual call from the last track gives -1 and previous from
        // 2 gives 1.
        assertEquals(1, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, p.next(AdvanceMode.MANUAL));
        assertEquals(-1, p.next(AdvanceMode.MANUAL));
        assertEquals(1, p.previous());
        // ALL_TRACKS: wraps around both ways.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // From index 2, next wraps to 0, previous from 0 wraps to 2, and manual next from 2 wraps
        // to 0 again.
        assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, p.previous());
        assertEquals(0, p.next(AdvanceMode.MANUAL));
    }

    @Test
    public void shuffleKeepsEveryTrackAndPutsTheCurrentOneFirst() {
        String[] files = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".ogg";
        }
        Playlist p = list("p", files);
        // Index 7, somewhere in the middle, so that moving it to the front is a visible change.
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertEquals(0, p.getCurrentIndex());
        // Equal sets plus an equal size mean the shuffled list holds each track exactly once.
        assertEquals(new HashSet<>(Arrays.asList(files)), new HashSet<>(uris(p)));
        assertEquals(files.length, p.size());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndCursor() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The part before the slash becomes the folder, checked as Audio596932 after loading.
        expander.path = "Audio596932/playlist_1036756_905094_596932";
        Playlist p = expander.fromResources(context, R.array.Audio596932_track_files,
                R.array.Audio596932_track_titles, R.array.Audio596932_track_descriptions,
                R.array.Audio596932_track_types).build();
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        // Changes from the defaults on the list, the cursor and one item, so the round trip has to
        // carry them.
        p.getItem(1).artist = "Bell Maker";
        p.amp = 0.5f;
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "round_trip.json");

        // A loader made with no playlist, filled only by load.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        assertFalse(loader.hasFailed());
        // The timestamp written at save is the one read back.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist q = loader.createPlaylist(context);
        assertTrue(q.matches(p));
        assertEquals("Audio596932", q.folder);
        assertEquals(p.name, q.name);
        assertEquals(RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(3, q.getCurrentIndex());
        assertEquals(AudioItem.Type.REMOTE, q.getItem(3).type);
        assertEquals(p.getItem(4).description, q.getItem(4).description);
        assertEquals("Bell Maker", q.getItem(1).artist);
        // The album was never set and is still null after loading.
        assertNull(q.getItem(1).album);
        assertEquals(0.5f, q.amp, 0f);
    }

    @Test
    public void templateEntriesExpandIntoNumberedAssetTracks() {
        // The range keeps the width of its bounds: tone_{08-10} gives tone_08, tone_09 and
        // tone_10. A template entry without a range, solo.ogg, gives one asset track, and live
        // entries pass through as LIVE.
        Playlist p = new Playlist.PlaylistExpander("Audio596932/t", "T").expand(
                new String[] {"bell_{1-3}.ogg", "tone_{08-10}.ogg", "solo.ogg", "http://127.0.0.1:8765/stream"},
                new String[] {"Bell {1-3}", "Tone", "Solo", "Live"},
                new String[] {"Bell {1-3} of three", "A tone", "One", "Stream"},
                new String[] {"template", "template", "template", "live"}).build();
        assertEquals(Arrays.asList("bell_1.ogg", "bell_2.ogg", "bell_3.ogg", "tone_08.ogg", "tone_09.ogg",
                "tone_10.ogg", "solo.ogg", "http://127.0.0.1:8765/stream"), uris(p));
        assertEquals("Bell 2", p.getItem(1).title);
        assertEquals("Bell 2 of three", p.getItem(1).description);
        assertEquals(AudioItem.Type.ASSET, p.getItem(6).type);
        assertEquals(AudioItem.Type.LIVE, p.getItem(7).type);
        assertEquals("Audio596932", p.folder);

        // A screen whose arrays hold a template goes through its manager; the others do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio596932_track_types, R.array.Audio596932_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio596930_track_types, R.array.Audio596930_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio596935_track_types, R.array.Audio596935_track_files));
    }

    @Test
    public void matchesNeedsTheSameIdAndTheSameOrder() {
        Playlist p = list("p", "x.ogg", "y.ogg", "z.ogg");
        Playlist copy = list("p", "x.ogg", "y.ogg", "z.ogg");
        // The copy's cursor is elsewhere, yet matches is true: the cursor is not part of the
        // check.
        copy.setCurrentIndex(2);
        assertTrue(p.matches(copy));

        // Same id in a different order: isSamePlaylist holds, but hasSameOrder and matches do not.
        Playlist reordered = list("p", "y.ogg", "x.ogg", "z.ogg");
        assertTrue(p.isSamePlaylist(reordered));
        assertFalse(p.hasSameOrder(reordered));
        assertFalse(p.matches(reordered));

        // Same order under another id: hasSameOrder holds, but isSamePlaylist and matches do not.
        Playlist other = list("q", "x.ogg", "y.ogg", "z.ogg");
        assertTrue(p.hasSameOrder(other));
        assertFalse(p.isSamePlaylist(other));
        assertFalse(p.matches(other));
    }
}
