/*
 * Loads, expands and saves playlists on an IntentService worker thread, recording each step's
 * status name in private SharedPreferences and reporting outcomes as local broadcasts.
 * onHandleIntent dispatches on the action. LOAD goes through loadPlaylist, which checks the file's
 * timestamp against a maximum age. EXPAND rebuilds the static currentPlaylist from four
 * string-array resources and can save it afterwards. SAVE writes currentPlaylist to a file. CANCEL
 * acts in onStartCommand, which runs on the main thread before the intent is queued, so it can
 * flag and stop work still running on the worker thread.
 */
package com.mivorio.dev905094.app1036756;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596932_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a service instance and can be read through getCurrentPlaylist; it is
     * replaced only after a successful load or expansion, before that success is broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns a playlist only when it is fresh; any other outcome returns null and leaves the
     * reason in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled, non-failed load sets no
     * status here, so the caller must check the loader itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can cancel it from
        // the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading starts, so age counts up to the start of the load. Example:
                // maxAge 86,400,000 and a timestamp two hours old gives age 7,200,000, which is
                // within range, so the playlist is FRESH.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Max age 0 means no check for maximum age; a timestamp in the future counts as stale
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
     * during the write ends there as well, with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent savedIntent;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                    // Returning here keeps a successful save from also reaching the error path
                    // below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the instance field, so callers must call setStatus before this.
     * The filename and ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if expanding, false if not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading or expanding, false if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if saving or expanding, false if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so other components can query progress without a service instance. Returns UNKNOWN
     * when no status has been stored yet; the stored string always comes from a PlaylistStatus
     * name written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Concatenating the char '.' with TAG yields a String, so broadcast actions look like TAG +
     * ".broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return TAG + '.';
    }

    public Audio596932_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio596932_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, and the framework calls onCreate
        // first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent passes 0, which turns
                // off the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist parsedPlaylist = loadPlaylist(filename, maxAge);

                    // If task was cancelled, ignore playlist and return
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation takes precedence even if a playlist was parsed, so a
                        // cancelled load never replaces currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (parsedPlaylist != null) {
                        // Parsing was completed successfully, notify caller
                        if (parsedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = parsedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, parsedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else {
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion works from this snapshot; if there is no current playlist, it ends
                // below with ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String filename;
                String oldPlaylistID;
                int filesResID;
                int titlesResID;
                int descriptionsResID;
                int trackTypesResID;
                boolean saveNeeded = false;

                if (oldPlaylist != null) {
                    oldPlaylistID = oldPlaylist.id;
                    // An absent resource ID extra reads as 0, so callers must supply all four
                    // array IDs for expansion to find its resources.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename)) {
                        // Saving after expansion is requested only when the filename is not the
                        // empty string.
                        saveNeeded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        // Reported below as CANCELLED_EXPANDING.
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the old playlist's ID and name and copies its
                            // four patterns, then fills entries from the four arrays. The arrays
                            // come from separate resources, so they are passed as loaded, with no
                            // length check here.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.fileNamePattern = oldPlaylist.fileNamePattern;
                                expander.titlePattern = oldPlaylist.titlePattern;
                                expander.descriptionPattern = oldPlaylist.descriptionPattern;
                                expander.trackTypePattern = oldPlaylist.trackTypePattern;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand; the error broadcast
                    // carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after expansion, so a cancel that arrives mid-expansion discards the
                // result and reports the old playlist's ID.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveNeeded) {
                        // Failure here reports ERROR_SAVING separately; the EXPANDED broadcast has
                        // already gone out and currentPlaylist keeps the new playlist.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with a null currentPlaylist it moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing happens here, it just sends a message to onStartCommand, which
                // handles the actual cancellation.
            }
        }
    }

    /**
     * Cancellation is skipped while the status is SAVING, so an in-progress write is not
     * interrupted. The loader is cancelled by setting its action field, while the expander has a
     * cancel method.
     */
    @Override
    public void onDestroy() {
        // If loading or expanding, abort it.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Only try to cancel when the loader is still loading, or holds a
                // loaded playlist not yet taken
                if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
            }
        }
        if (expander != null) {
            // Only try to cancel the expansion when it is still pending or
            // running
            if ((expander != null) && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }
        // Called last so cancellation is requested before the base class shuts down the worker.
        super.onDestroy();
    }

    /**
     * Runs on the main thread while an earlier intent may still be in onHandleIntent on the worker
     * thread, which is why CANCEL is handled here rather than when it is dequeued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Passing the intent on queues it, so a CANCEL intent also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Key under which the status name is kept, in the preferences file named by TAG.
     */
    private final static String PREFS_STATUS = "STATUS";
    private final static String TAG = "com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager";
    /**
     * Extras are prefixed with EXTRA_TAG, while actions and broadcasts use TAG, so the two sets of
     * names differ.
     */
    private final static String EXTRA_TAG = "com.mivorio.dev905094.app1036756.PlaylistManager";
    private static final String ACTION_LOAD = TAG + ".action.LOAD";
    private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    private static final String ACTION_SAVE = TAG + ".action.SAVE";
    private static final String ACTION_CANCEL = TAG + ".action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_TAG + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_TAG
            + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_TAG + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_TAG + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_TAG
            + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_TAG + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_TAG + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_TAG + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_TAG + ".extra.PLAYLIST_ID";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in int before it is widened
     * to long.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Mirrors the value written to preferences so broadcasts can read it without a disk lookup.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Sets a max age of 0, so the loaded file is used however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio596932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
