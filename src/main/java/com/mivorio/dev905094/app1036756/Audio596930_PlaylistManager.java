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

/**
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Progress is kept in a volatile field and also persisted to shared preferences, so the static
 * helpers can read it without a service instance.
 */
public class Audio596930_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = 
		"com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev905094.app1036756.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
	    "com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = 
	    "com.mivorio.dev905094.app1036756.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
	    "com.mivorio.dev905094.app1036756.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev905094.app1036756.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev905094.app1036756.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev905094.app1036756.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev905094.app1036756.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast types
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	// Shared preferences
	private static final String SHARED_PREFS_NAME = 
		"com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager"; 
	private static final String PREF_STATUS = "STATUS";
	
	// Set when a cancel request arrives
    private volatile boolean cancelled;

	// Used to broadcast various events
	private LocalBroadcastManager broadcastManager;

	// Used to track playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Current playlist
	private static Playlist currentPlaylist;
	
	// Loads and saves playlist files
	private volatile Playlist.PlaylistLoader loader;
	
	// This is the object that expands the playlist
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio596930_PlaylistManager() {
		super("Audio596930_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Reads of a stored playlist go through this intent. A max age of 0 turns the age check
		// off in loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
		        Audio596930_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set a zero max age so that we always try to load the requested 
		// playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** 
	 * Load a playlist. This is normally called from onHandleIntent.
	 * 
	 * @param filename Path and name of the playlist file.
	 * @param maxAgeMillis Do not load the playlist if is older than this.
	 * @return The loaded playlist, or null if the playlist was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader stays in the field so onDestroy and onStartCommand can cancel it from the
		// main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The clock is read before opening, so the file's own open time does not count
				// toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A file that is not a playlist is a load error; a cancel is reported by the caller.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// Check the age only when a maximum age is given; a timestamp
				// in the future also counts as stale
				long age = now - loader.timestamp;
				// Example: maxAgeMillis 86,400,000 and a file saved two days ago gives an age of
				// 172,800,000, so the file is STALE. A zero or negative maxAgeMillis skips this
				// check entirely.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a playlist that was read without an exception reaches the audio service.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Return the playlist manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A stored string that is not a PlaylistStatus constant name makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
    /**
     * Get the action prefix for broadcasts and intents.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }
    
	/**
	 * Set the global playlist pointer
	 */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Save a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !filename.equals("")) {
			// SAVING is set before the save starts, so onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Reply with an intent to the sending Activity
				Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_SAVED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(reply);
				return;
			} catch (IOException e) {
    			e.printStackTrace();
			}
		}
		// If we get here, there's an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	/**
	 * commit() writes before returning, so a broadcast sent after this call never races the stored
	 * status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

    /**
     * The status is read at send time, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells the client what went wrong
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			reply.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		    reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(reply);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onDestroy() {
		// A save in progress is not cancelled; only running or pending loads and expansions are
		// stopped here.
		if (status != PlaylistStatus.SAVING && 
		        loader != null && 
		        (loader.isRunning() || loader.isPending()))
			loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so every path below replaces it with a
				// final status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to an expiry time of one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
				if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
    				Playlist playlist = loadPlaylist(filename, maxAge);
    				// A cancel request wins even if a playlist was read, and the client gets an
    				// error instead.
    				if (cancelled || (loader != null && loader.isCancelled()) || 
    				        (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist == null) {
    					// No playlist was loaded; the status tells why.
    					Intent reply = new Intent();
    					reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					reply.addCategory(Intent.CATEGORY_DEFAULT);
    					reply.putExtra(EXTRA_STATUS, status.name());
    					reply.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(reply);
    				} else if (playlist != null) {
    					// For the loaded playlist, we send an intent to the caller
    	    			Intent reply = new Intent();
    	    			reply.setAction(BROADCAST_PLAYLIST_LOADED);
    	    			reply.addCategory(Intent.CATEGORY_DEFAULT);
    	    			// Keep this as the currently expanded playlist
                        setCurrentPlaylist(playlist);
    	    			// Include the filename and playlist ID
    	    			reply.putExtra(EXTRA_FILENAME, filename);
    	    			reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	        		broadcastManager.sendBroadcast(reply);
    				}
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The filename and playlist ID may not be known at this point
                    broadcastError(null, null);
                } else {
                    // Capture the original playlist ID
                    String originalPlaylistId = playlistToExpand.id;
                    // Each of the four array IDs must name a string-array resource; the default 0
                    // is not a valid resource ID, so getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Determine what we need to do after expanding
                    boolean saveAfterExpanding = !"".equals(newFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // The cancel flag is never cleared, so after one cancel every later expand on
                    // this instance is refused.
                    if (cancelled) {
                        // Reported below as CANCELLED_EXPANDING.
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Expansion runs here, on the service's worker thread
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                                    playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = playlistToExpand.artist;
                                expander.artworkUrl = playlistToExpand.artworkUrl;
                                expander.album = playlistToExpand.album;
                                expander.genre = playlistToExpand.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Check for cancellation and errors
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The filename may not be known at this
                        // point
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        // Notify the audio service that the playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Reply with an intent to the sending Activity
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a following save
                            // writes the expanded version.
                            setCurrentPlaylist(playlist);
                            // Include the expanded playlist ID
                                reply.putExtra(EXTRA_PLAYLIST_ID, 
                                        playlist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // Should we immediately save the expanded
                        // playlist?
                        if (saveAfterExpanding)
                            savePlaylist(playlist, newFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The filename may not be known at this
                        // point
                        broadcastError(null, originalPlaylistId);
                    }
                }
			} else if (ACTION_SAVE.equals(action)) {
				// The current playlist is saved, so a load or expand must run first or the save
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
		        Playlist playlist = getCurrentPlaylist();
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Can't actually handle this one here in the background
				// thread. See onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because the worker thread is busy with the
		// request being cancelled. Handling it in onHandleIntent would only take effect after that
		// request finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start ID ends the service even with intents still queued, and
			// onDestroy then cancels whatever is running.
			stopSelf();
		}
		// The cancel intent is still passed on to the queue; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
