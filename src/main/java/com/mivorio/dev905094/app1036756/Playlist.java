/*
 * Holds tracks as AudioItems with a cursor, and moves whole lists between three forms: a screen's
 * string-array resources, an in-memory Playlist, and a JSON file in private storage.
 * PlaylistExpander reads the arrays and expands template entries, and build() wraps a copy of its
 * tracks in a new Playlist. PlaylistLoader.save writes a playlist out with a timestamp, and load
 * followed by createPlaylist reads it back. The item list and cursor are guarded by the playlist's
 * own monitor, so next, previous and shuffle never interleave; the public settings fields are read
 * and written without it.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a cursor (the current index) and the repeat and shuffle modes
 * that move it. Shuffling reorders the list itself, so the list order is always the play order.
 * <p>
 * A playlist is made by a {@link PlaylistExpander} from a screen's four parallel string arrays
 * (files, titles, descriptions, track types), or read back from a JSON file by a
 * {@link PlaylistLoader}.
 * <p>
 * Track types are "asset", "remote" and "live" (see {@link AudioItem.Type}), plus "template":
 * a template entry names asset files with a number range placeholder {first-last} in its file
 * name, for example "bell_{1-3}.ogg". Expanding it gives one asset track per number, here
 * bell_1.ogg, bell_2.ogg and bell_3.ogg; the same placeholder in the title and the description
 * is replaced by the number too. A first number with a leading zero sets the width, so
 * "{01-12}" gives 01 to 12.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** Track type of a template entry. */
    static final String TYPE_TEMPLATE = "template";
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_REMOTE = "remote";
    private static final String TYPE_LIVE = "live";

    /** The {first-last} placeholder of a template entry. */
    private static final Pattern RANGE = Pattern.compile("\\{(\\d{1,6})-(\\d{1,6})\\}");

    public enum RepeatMode {
        /** Play to the end of the list and stop. */
        OFF,
        /** Play the current track again when it ends. */
        ONE_TRACK,
        /** Go back to the first track after the last, and to the last before the first. */
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the cursor moves: the user asked for the next track (MANUAL), or the player finished
     * one (AUTOMATIC). Only AUTOMATIC repeats a track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * How a PlaylistExpander treats template entries. AUTOMATIC: each is expanded into its tracks.
     */
    public enum ExpandPolicy {
        AUTOMATIC
    }

    /** Identifies the playlist: lists with the same id are the same playlist. */
    public String id;
    public String name;
    /** Asset folder that asset track uris are relative to; null for the assets root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the player is doing with this list; copied from the service by the screens. */
    public AudioService.State playerState = AudioService.State.Stopped;
    /** When the list was first built, in milliseconds since the epoch. Kept through expansion. */
    public long createdBuildTimestamp;

    // Carried from the playlist being expanded to the expanded one, and saved with it.
    public String artist;
    public String artworkUrl;
    public String album;
    public String genre;
    public String fileNamePattern;
    public String titlePattern;
    public String descriptionPattern;
    public String trackTypePattern;
    public String expansionType;
    public int expansionStart;
    public int expansionEnd;
    public String expansionFormat;
    public float audioPan;
    public float amp = 1f;
    public int audioFadeInEffectsMillisecs;
    public int audioFadeOutEffectsMillisecs;

    private final List<AudioItem> items;
    /** -1 only for an empty list. */
    private int currentIndex;

    /**
     * The list is kept as given, not copied. shuffle() removes and inserts in it, so it must be
     * mutable and owned by this playlist; build() and fromJson pass fresh ArrayLists.
     */
    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Reports whether debug logging is on for this class (adb shell setprop log.tag.Playlist
     * DEBUG).
     */
    public static boolean isDebugEnabled() {
        // The default log level is INFO, so this is false unless the log.tag property lowers it to
        // DEBUG or below.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Tells whether a screen's arrays hold any template entry, in which case the screen's list
     * is expanded and saved by its playlist manager instead of being built directly.
     *
     * @param typesRes string-array of track types
     * @param filesRes string-array of file names, parallel to typesRes
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Extra entries of the longer array are ignored, so unequal lengths never throw here,
        // unlike expand().
        int count = Math.min(types.length, files.length);
        for (int i = 0; i < count; i++) {
            // A template entry without a placeholder does not count, matching expandTemplate,
            // which keeps such an entry as one asset track.
            if (TYPE_TEMPLATE.equals(types[i]) && RANGE.matcher(files[i]).find()) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null for an invalid index
     */
    public synchronized AudioItem getItem(int index) {
        // Every index-based getter goes through this check, so a bad index gives null instead of
        // an IndexOutOfBoundsException.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at index, or null for an invalid index
     */
    public synchronized String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return true when index holds an item that can be played
     */
    public synchronized boolean isPlayable(int index) {
        return getItem(index) != null;
    }

    /**
     * @return the index of the first item that is the same track as item, or -1
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When the list holds duplicates, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with this uri, or -1
     */
    public synchronized int indexOf(String uri) {
        // A null uri matches nothing, not even an item whose uri is null.
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the current index; -1 only when the list is empty
     */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index the current one. An invalid index is ignored.
     */
    public synchronized void setCurrentIndex(int index) {
        // fromJson relies on this: a saved index outside the list leaves the cursor where the
        // constructor put it.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        // For an empty list both sides are -1, but the validity check keeps isCurrentIndex(-1)
        // false.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * @return the current item, or null when the list is empty
     */
    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track. ALL_TRACKS goes from the last track to the first; ONE_TRACK
     * stays on the current track when mode is AUTOMATIC, and acts like OFF when it is MANUAL.
     *
     * @return the new current index, or -1 when there is no next track (the end of the list
     *         without ALL_TRACKS, or an empty list); the current index is then left as it was
     */
    public synchronized int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // The cursor is not moved here; ONE_TRACK with MANUAL falls through to a normal step.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index = currentIndex + 1;
        // With 3 tracks and current index 2, OFF (or ONE_TRACK with MANUAL) returns -1 and the
        // cursor stays at 2, while ALL_TRACKS wraps to 0.
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track. ALL_TRACKS goes from the first track to the last.
     *
     * @return the new current index, or -1 when there is no previous track; the current index is
     *         then left as it was
     */
    public synchronized int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // There is no ONE_TRACK case here, so ONE_TRACK steps back like OFF. From index 0 that
        // returns -1; under ALL_TRACKS with 3 tracks it goes to 2.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Puts the list in a random order. The current track stays current and moves to the top, so
     * the rest of the list plays after it.
     */
    public synchronized void shuffle() {
        if (items.isEmpty()) {
            return;
        }
        // For [A, B, C] with B current, B is taken out, A and C are shuffled, and B is put back at
        // index 0, so B comes first and A and C follow in some order.
        AudioItem current = getItem(currentIndex);
        if (current != null) {
            items.remove(currentIndex);
        }
        Collections.shuffle(items);
        if (current != null) {
            items.add(0, current);
        }
        // The list is not empty here, so index 0 is always valid.
        currentIndex = 0;
    }

    /**
     * @return true when other is the same playlist (same id), whatever its order and cursor
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same; no lock is taken because only id is
        // read.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true when other holds the same tracks in the same order
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        // The same instance matches at once, without taking two snapshots.
        if (other == this) {
            return true;
        }
        // Copies, so the two locks are never held together.
        List<AudioItem> mine = snapshot();
        List<AudioItem> theirs = other.snapshot();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!AudioItem.areSame(mine.get(i), theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when other is the same playlist with the same tracks in the same order
     */
    public boolean matches(Playlist other) {
        return other == this || (isSamePlaylist(other) && hasSameOrder(other));
    }

    private synchronized List<AudioItem> snapshot() {
        // The copy is made under this playlist's lock, so callers can walk it without holding the
        // lock.
        return new ArrayList<AudioItem>(items);
    }

    private static String folderOf(String path) {
        // Only a slash after the first character counts: "a/b/c" gives "a/b", while "/c", "c" and
        // null give null.
        int slash = path != null ? path.lastIndexOf('/') : -1;
        return slash > 0 ? path.substring(0, slash) : null;
    }

    private static String lastSegmentOf(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path is returned: "c" stays "c", and
        // "a/b" gives "b".
        return path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
    }

    private static AudioItem.Type typeOf(String trackType) {
        if (TYPE_ASSET.equals(trackType)) {
            return AudioItem.Type.ASSET;
        } else if (TYPE_REMOTE.equals(trackType)) {
            return AudioItem.Type.REMOTE;
        } else if (TYPE_LIVE.equals(trackType)) {
            return AudioItem.Type.LIVE;
        }
        // A null or unrecognised type ends here, "template" included; expand() sends template
        // entries elsewhere first and lets this exception out.
        throw new IllegalArgumentException("Unknown track type \"" + trackType + "\"");
    }

    /**
     * Saves a playlist to a JSON file in the app's private storage, or loads one from there.
     * One loader does one load or one save; the managers make a new one for each request.
     */
    public static class PlaylistLoader {

        public enum LoaderAction {
            NONE,
            /** Set from another thread to stop a load; the loader then counts as cancelled. */
            CANCEL
        }

        /**
         * Volatile, so a cancel written on another thread is seen by read() and fromJson without
         * locking.
         */
        public volatile LoaderAction action = LoaderAction.NONE;
        /** When the loaded or saved file was written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * These flags are volatile because callers poll them from other threads while a load or
         * save runs.
         */
        private volatile boolean running;
        private volatile boolean failed;
        private volatile Playlist loaded;

        /**
         * A loader for load().
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader for save(playlist).
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return action == LoaderAction.CANCEL;
        }

        /**
         * @return true when the file was read but is not a playlist file this loader understands
         */
        public boolean hasFailed() {
            return failed;
        }

        /**
         * @return true while a load or save is in progress
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * @return true when a load has finished and its playlist has not been taken by
         *         createPlaylist yet
         */
        public boolean isPending() {
            return loaded != null;
        }

        /**
         * Reads and parses a playlist file from the app's private storage. Afterwards check
         * isCancelled() and hasFailed(); when both are false, timestamp holds the time the file was
         * saved and createPlaylist gives the playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            running = true;
            try {
                String text = read(context, filename);
                // Cancelled: the method returns with failed false and nothing pending, and the
                // caller tells this case apart through isCancelled().
                if (text == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    // A missing timestamp or playlist key throws JSONException, so the file counts
                    // as failed.
                    long savedAt = json.getLong("timestamp");
                    Playlist result = fromJson(json.getJSONObject("playlist"));
                    // Null means the load was cancelled during parsing; timestamp and loaded then
                    // keep their old values.
                    if (result != null) {
                        timestamp = savedAt;
                        loaded = result;
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Log.w(TAG, filename + " is not a readable playlist file", e);
                    failed = true;
                }
            } finally {
                // Cleared on every path, thrown exceptions included, so isRunning() is false again
                // once the call ends.
                running = false;
            }
        }

        /**
         * @return the playlist read by load(), or null when none was read
         */
        public Playlist createPlaylist(Context context) {
            Playlist result = loaded;
            // Taking the playlist clears it, so a second call returns null and isPending() turns
            // false.
            loaded = null;
            return result;
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its timestamp.
         *
         * @throws IOException when the file cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            // Checked before running is set, so a loader made without a playlist never reports
            // running.
            if (playlist == null) {
                throw new IOException("No playlist to save to " + filename);
            }
            running = true;
            try {
                // One time value goes into both the file and the timestamp field, so the two
                // match.
                long now = System.currentTimeMillis();
                String text;
                try {
                    JSONObject json = new JSONObject();
                    json.put("timestamp", now);
                    json.put("playlist", toJson(playlist));
                    text = json.toString();
                } catch (JSONException e) {
                    throw new IOException("Cannot encode playlist " + playlist.id, e);
                }
                // MODE_PRIVATE without append replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Set only after the write and close succeed; a failed save leaves timestamp
                // unchanged.
                timestamp = now;
            } finally {
                running = false;
            }
        }

        /**
         * @return the file's text, or null when cancelled
         */
        private String read(Context context, String filename) throws IOException {
            // Checked before opening, so a load cancelled in advance never opens the file and
            // throws no FileNotFoundException.
            if (isCancelled()) {
                return null;
            }
            InputStream in = context.openFileInput(filename);
            try {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each chunk of up to 4096 chars; the text read so far is
                    // dropped.
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            List<AudioItem> items;
            // Items and index are taken under one lock, so the saved index always belongs to the
            // saved order, even while another thread moves the cursor.
            synchronized (playlist) {
                items = playlist.snapshot();
                json.put("currentIndex", playlist.currentIndex);
            }
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            // A null mode is written as its default, so the valueOf call in fromJson always gets a
            // known name.
            json.put("repeatMode",
                    (playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF).name());
            json.put("shuffleMode",
                    (playlist.shuffleMode != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL).name());
            json.put("createdBuildTimestamp", playlist.createdBuildTimestamp);
            json.put("artist", playlist.artist);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("fileNamePattern", playlist.fileNamePattern);
            json.put("titlePattern", playlist.titlePattern);
            json.put("descriptionPattern", playlist.descriptionPattern);
            json.put("trackTypePattern", playlist.trackTypePattern);
            json.put("expansionType", playlist.expansionType);
            json.put("expansionStart", playlist.expansionStart);
            json.put("expansionEnd", playlist.expansionEnd);
            json.put("expansionFormat", playlist.expansionFormat);
            // Widened to double for JSONObject.put; fromJson narrows it back with a float cast.
            json.put("audioPan", (double) playlist.audioPan);
            json.put("amp", (double) playlist.amp);
            json.put("audioFadeInEffectsMillisecs", playlist.audioFadeInEffectsMillisecs);
            json.put("audioFadeOutEffectsMillisecs", playlist.audioFadeOutEffectsMillisecs);
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject entry = new JSONObject();
                // Saved by enum name and read back with valueOf, so renaming an AudioItem.Type
                // constant makes older files fail to load.
                entry.put("type", item.type.name());
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Cancel is checked before each item, so a long list stops within one item of the
                // request.
                if (isCancelled()) {
                    return null;
                }
                JSONObject entry = array.getJSONObject(i);
                // type and uri are required, and getString throws JSONException without them; the
                // other item keys are optional and read as null.
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")),
                        entry.getString("uri"), text(entry, "title"), text(entry, "description"));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"),
                    text(json, "folder"), items);
            // A missing currentIndex means 0, and setCurrentIndex ignores an index outside the
            // list, so the first track stays current, or -1 for an empty list.
            playlist.setCurrentIndex(json.optInt("currentIndex", 0));
            // Unlike most fields, the two modes are required: a missing key throws JSONException
            // and an unknown name throws IllegalArgumentException, and either fails the load.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Missing keys give 0 for the numeric fields below, except amp, which defaults to 1.0
            // to match its field default.
            playlist.createdBuildTimestamp = json.optLong("createdBuildTimestamp");
            playlist.artist = text(json, "artist");
            playlist.artworkUrl = text(json, "artworkUrl");
            playlist.album = text(json, "album");
            playlist.genre = text(json, "genre");
            playlist.fileNamePattern = text(json, "fileNamePattern");
            playlist.titlePattern = text(json, "titlePattern");
            playlist.descriptionPattern = text(json, "descriptionPattern");
            playlist.trackTypePattern = text(json, "trackTypePattern");
            playlist.expansionType = text(json, "expansionType");
            playlist.expansionStart = json.optInt("expansionStart");
            playlist.expansionEnd = json.optInt("expansionEnd");
            playlist.expansionFormat = text(json, "expansionFormat");
            playlist.audioPan = (float) json.optDouble("audioPan", 0.0);
            playlist.amp = (float) json.optDouble("amp", 1.0);
            playlist.audioFadeInEffectsMillisecs = json.optInt("audioFadeInEffectsMillisecs");
            playlist.audioFadeOutEffectsMillisecs = json.optInt("audioFadeOutEffectsMillisecs");
            return playlist;
        }

        /**
         * @return the string stored under key, or null when there is none (null values are not
         *         written)
         */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }

    /**
     * Builds a playlist from a screen's four parallel string arrays: files, titles, descriptions
     * and track types. Template entries are expanded into their tracks (see {@link Playlist}).
     * <p>
     * The playlist id is the id given to the constructor, else path. The folder for asset tracks is
     * the part of path (or of the id) before its last '/', so the path
     * "Audio596930/playlist_1" gives the folder "Audio596930".
     */
    public static class PlaylistExpander {

        /**
         * state moves from PENDING to RUNNING to DONE and never goes back; it reaches DONE even
         * when expand() throws part way.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /** Used as the id, and for the folder, when no id was given to the constructor. */
        public String path;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        /** Class name of the screen the list is built for. */
        public String ownerClassName;
        /** SHUFFLE: build() gives the tracks in a random order. */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        // Copied into the built playlist unchanged.
        public String artist;
        public String artworkUrl;
        public String album;
        public String genre;
        public String fileNamePattern;
        public String titlePattern;
        public String descriptionPattern;
        public String trackTypePattern;
        public String expansionType;
        public int expansionStart;
        public int expansionEnd;
        public String expansionFormat;
        public float audioPan;
        public float amp = 1f;
        public int audioFadeInEffectsMillisecs;
        public int audioFadeOutEffectsMillisecs;

        private final String id;
        private final String name;
        /** 0: build() uses the current time. */
        private final long createdBuildTimestamp;
        /**
         * Filled across expand() calls; each call appends, so expanding twice gives both sets of
         * tracks.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile int state = PENDING;

        /**
         * An expander for a screen; set path before build(). ownerClassName starts as the
         * context's class name.
         */
        public PlaylistExpander(Context context) {
            // id and name are null, so build() takes both the id and the folder from path, and the
            // name from the last part of path.
            this(null, null, 0L);
            ownerClassName = context.getClass().getName();
        }

        /**
         * An expander that rebuilds the playlist with this id and name.
         */
        public PlaylistExpander(String id, String name) {
            this(id, name, 0L);
        }

        /**
         * An expander that rebuilds the playlist with this id, keeping the time it was first
         * built. The name is the last part of the id.
         */
        public PlaylistExpander(String id, long createdBuildTimestamp) {
            // With name null, build() uses the id's last part, so "Audio596930/playlist_1" gives
            // "playlist_1".
            this(id, null, createdBuildTimestamp);
        }

        private PlaylistExpander(String id, String name, long createdBuildTimestamp) {
            this.id = id;
            this.name = name;
            this.createdBuildTimestamp = createdBuildTimestamp;
        }

        /**
         * Reads the four string-array resources and expands them, as expand() does.
         *
         * @return this expander
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track for each entry of the parallel arrays, and one track per number for each
         * template entry. Stops early when cancelled.
         *
         * @return this expander
         * @throws IllegalArgumentException when the arrays differ in length or a track type is
         *         unknown
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Checked before state is touched, so a length error leaves the expander PENDING.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                throw new IllegalArgumentException("The track arrays differ in length");
            }
            state = RUNNING;
            try {
                // A cancel stops the loop between entries, and tracks already added are kept.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_TEMPLATE.equals(types[i])) {
                        if (expandPolicy == ExpandPolicy.AUTOMATIC) {
                            expandTemplate(files[i], titles[i], descriptions[i]);
                        }
                    } else {
                        // typeOf may throw on an unknown type; tracks added before that point stay
                        // in items.
                        items.add(new AudioItem(typeOf(types[i]), files[i], titles[i],
                                descriptions[i]));
                    }
                }
            } finally {
                state = DONE;
            }
            return this;
        }

        private void expandTemplate(String file, String title, String description) {
            Matcher range = RANGE.matcher(file);
            if (!range.find()) {
                // Nothing to expand: the entry is a single asset track.
                items.add(new AudioItem(AudioItem.Type.ASSET, file, title, description));
                return;
            }
            // Only the first placeholder is parsed, but String.replace swaps every copy of that
            // same text, in the file name, the title and the description alike.
            String placeholder = range.group();
            String first = range.group(1);
            int from = Integer.parseInt(first);
            int to = Integer.parseInt(range.group(2));
            // For "{01-12}", first is "01", so format is "%02d" and the numbers read 01 to 12; for
            // "{0-5}", first has length 1 and format stays "%d".
            String format = first.length() > 1 && first.charAt(0) == '0'
                    ? "%0" + first.length() + "d" : "%d";
            // When from is greater than to, the loop adds nothing and the entry yields no tracks.
            for (int n = from; n <= to && !cancelled; n++) {
                // Locale.US keeps the digits ASCII whatever the device locale is.
                String number = String.format(Locale.US, format, n);
                items.add(new AudioItem(AudioItem.Type.ASSET, file.replace(placeholder, number),
                        title != null ? title.replace(placeholder, number) : null,
                        description != null ? description.replace(placeholder, number) : null));
            }
        }

        /**
         * Makes the playlist from the tracks added so far: shuffled when shuffleMode is SHUFFLE,
         * with the first track current.
         */
        public Playlist build() {
            // The constructor id wins over path; with both null the playlist has a null id and no
            // folder.
            String playlistId = id != null ? id : path;
            String folder = folderOf(path != null ? path : id);
            // A copy, so shuffling leaves items in entry order and build() can be called again.
            List<AudioItem> list = new ArrayList<AudioItem>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The Playlist constructor then makes index 0 current, so the first shuffled track
                // plays first.
                Collections.shuffle(list);
            }
            Playlist playlist = new Playlist(playlistId,
                    name != null ? name : lastSegmentOf(playlistId), folder, list);
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            // 0 from the constructor means no time was given, so a fresh build is stamped with the
            // current time.
            playlist.createdBuildTimestamp = createdBuildTimestamp != 0L
                    ? createdBuildTimestamp : System.currentTimeMillis();
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.fileNamePattern = fileNamePattern;
            playlist.titlePattern = titlePattern;
            playlist.descriptionPattern = descriptionPattern;
            playlist.trackTypePattern = trackTypePattern;
            playlist.expansionType = expansionType;
            playlist.expansionStart = expansionStart;
            playlist.expansionEnd = expansionEnd;
            playlist.expansionFormat = expansionFormat;
            playlist.audioPan = audioPan;
            playlist.amp = amp;
            playlist.audioFadeInEffectsMillisecs = audioFadeInEffectsMillisecs;
            playlist.audioFadeOutEffectsMillisecs = audioFadeOutEffectsMillisecs;
            return playlist;
        }

        /**
         * Stops a running expand(), or makes a later one add nothing.
         */
        public void cancel() {
            // Volatile, and read between entries and between template numbers, so a cancel from
            // another thread stops expand() at its next step.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return true while expand() runs
         */
        public boolean isRunning() {
            // Once expand() has finished, both isRunning() and isPending() are false.
            return state == RUNNING;
        }

        /**
         * @return true until expand() has started
         */
        public boolean isPending() {
            return state == PENDING;
        }
    }
}
