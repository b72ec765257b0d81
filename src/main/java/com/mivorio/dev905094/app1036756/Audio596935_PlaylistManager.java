/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * track arrays taken from resources, and saves playlists back to file, reporting each outcome
 * through local broadcasts. Callers send intents carrying an action. onStartCommand handles a
 * cancel on the main thread, while onHandleIntent runs load, expand and save one intent at a time
 * on the worker thread. The static currentPlaylist carries a loaded playlist into a later expand
 * or save. The latest status is written to SharedPreferences so that static helpers can read it
 * from any context. The loader and expander fields hold the running job so that a cancel or
 * onDestroy can reach it.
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

public class Audio596935_PlaylistManager extends IntentService {

    // Intent actions, broadcasts and extras used by this service.
    private static final String PREFIX = Audio596935_PlaylistManager.prefix();
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PREFIX +  "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED  =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR  =
            BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev905094.app1036756.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";


    public static String prefix() {
        return "com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.";
    }

    /**
     * Key in the preferences file under which the status enum name is stored.
     */
    private static final String STATUS_PREFS_STATUS = "STATUS";

    private static final String PLAYLIST_MANAGER_PREFERENCES =
        "com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager";

    // Default value unless overridden on invocation
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Current loaded or expanded playlist.
    private static Playlist currentPlaylist = null;

    // Status of the current operation; also persisted to SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // One of the following based on current status
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Set when a cancel request has been received
    private volatile boolean cancelRequested = false;

    // For sending notification of status changes back to caller
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the intent to pass to startService. The zero max age means a loaded file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
       	Intent intent = new Intent(ACTION_LOAD, null,
       			context, Audio596935_PlaylistManager.class);
       	intent.putExtra(EXTRA_FILENAME, filename);
       	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
       	return intent;
    }
    
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio596935_PlaylistManager() {
        super("Audio596935_PlaylistManager");
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results are delivered only inside the
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can stop a job the
        // worker is running right now; onHandleIntent would see the cancel only after that job
        // ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set flag in case cancel comes between setting the loader or expander and
            // loading/expanding
            cancelRequested = true;
            if (loader != null) loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by super; onHandleIntent later reaches the empty
        // CANCEL branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
           	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// The one-day default applies only when the extra is absent entirely.
        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
        	// A missing or empty filename fails at once with ERROR_LOADING; for null,
        	// broadcastError adds no filename extra.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	} else {
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        	// The cancel checks come before the result check, so a playlist that finished
	        	// loading after a cancel is dropped and reported as CANCELLED_LOADING.
	        	if (cancelRequested || (loader != null && loader.isCancelled())
	        			|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	        	} else if (playlist != null) {
	        		if (playlist != null) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// currentPlaylist changes only on success, so a failed load keeps the
	        			// previous playlist available for expand or save.
	        			currentPlaylist = playlist;
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        	} else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so a receiver can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        }

        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Taken as a snapshot so that a concurrent setCurrentPlaylist cannot swap the source
        	// partway through.
        	Playlist sourcePlaylist = currentPlaylist;
        	if (sourcePlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	} else {
	        	String playlistId = sourcePlaylist.id;
		    	// All four IDs default to 0, which names no resource, so callers must supply each
		    	// one; otherwise Resources.getStringArray throws in expandPlaylist.
		    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saving needs both the flag and a non-empty filename. A null filename passes this
		    	// test, and savePlaylist then reports ERROR_SAVING.
		    	boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        Playlist playlist;
		        if (cancelRequested) {
		        	// Reported below as CANCELLED_EXPANDING.
		        	playlist = null;
		        } else {
		        	playlist = sourcePlaylist != null ? expandPlaylist(
	                            sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId)
	                                    : null;
		        }
				// Cancellation takes precedence over a result here too, so an expansion that
				// finished after a cancel is discarded.
				if (cancelRequested || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = playlist;
	        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcastManager.sendBroadcast(broadcastIntent);
					}
	        		// The save happens after the EXPANDED broadcast, so receivers get that first,
	        		// then PLAYLIST_SAVED or ERROR.
	        		if (save) {
	        			savePlaylist(playlist, filename);
	        		}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
        	}
	        
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// This saves whatever playlist is current. If nothing has been loaded or expanded,
        	// savePlaylist broadcasts ERROR_SAVING.
        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
        	// Nothing to do: cancellation is handled in onStartCommand.
        }
    }
    
    /**
     * Sets the status as a side effect and returns null for every outcome except a fresh load;
     * onHandleIntent reads that status to report the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// Stored in the field before load starts so that onStartCommand or onDestroy can set its
    	// action to CANCEL while it runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	           	// The time is taken before loading, so the time spent reading the file does not
	           	// count toward the playlist's age.
	           	long now = System.currentTimeMillis();

        		loader.load(this, filename);
        		
        		// When the loader is cancelled or has failed, null is returned. onHandleIntent then
        		// reports the cancellation, or PLAYLIST_NOT_LOADED with ERROR_LOADING.
        		if (!loader.isCancelled() && !loader.hasFailed()) { // not cancelled or failed
        			// Example: with maxAgeMillisecs 86,400,000 and a loader timestamp 90,000,000
        			// ms before now, the age exceeds the limit, the status becomes STALE and null
        			// is returned.
        			long ageMillisecs = now - loader.timestamp;
        			// A negative age (clock set back) also counts as stale
        			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
	    		    	playlist = loader.createPlaylist(this);
	    	            setStatus(PlaylistStatus.FRESH);
	    	            AudioService.onPlaylistLoaded(playlist); // a play waiting for this playlist can start
        			}
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	return playlist;
    }

    /**
     * Saves the given playlist to the named file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	try {
           	if (playlist != null && filename != null && !"".equals(filename)) {
               	setStatus(PlaylistStatus.SAVING);
        		// This replaces the loader field, so a later cancel targets the save loader;
        		// onDestroy leaves it alone while the status is SAVING.
        		loader = new Playlist.PlaylistLoader(playlist);
        		if (loader == null) return;
    	        loader.save(this, filename);
    	        setStatus(PlaylistStatus.SAVED);
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        broadcastManager.sendBroadcast(broadcastIntent);
    	        return;
           	}
        } catch (IOException e) {
        	e.printStackTrace();
        	// fall through
        }
	    // Reached on a null playlist, a null or empty filename, or an IOException during the save.
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }
    
    /**
     * Returns null only when there are no resources; otherwise it returns whatever build()
     * produces from the four arrays.
     */
    private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId,
    		int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources = this.getResources();
        if (resources == null) {
            return null;
        }
        // Assigned to the field before the arrays are read, so a cancel arriving during expansion
        // can call expander.cancel().
        expander = new Playlist.PlaylistExpander(
        		sourcePlaylist.id, sourcePlaylist.createdBuildTimestamp);
        if (expander == null) {
            return null;
        }
        String[] audioUrls = resources.getStringArray(filesResId);
        String[] audioTitles = resources.getStringArray(titlesResId);
        String[] audioDescriptions = resources.getStringArray(descriptionsResId);
        String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
        Playlist.PlaylistExpander playlistExpander = expander;
   	   	// The source playlist's pan, amp and fade settings are carried over, so the expanded
   	   	// playlist keeps them.
   	   	playlistExpander.audioPan = sourcePlaylist.audioPan;
   	   	playlistExpander.amp = sourcePlaylist.amp;
   	   	playlistExpander.audioFadeInEffectsMillisecs = sourcePlaylist.audioFadeInEffectsMillisecs;
   	   	playlistExpander.audioFadeOutEffectsMillisecs = sourcePlaylist.audioFadeOutEffectsMillisecs;
   	   	return playlistExpander.expand(
   	   			audioUrls, audioTitles, audioDescriptions, audioTrackTypes).build();
   }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /*
     * Set currently loaded playlist
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * service reference.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The status stays at its last written value, so once a load finishes it reads FRESH or
	 * another outcome, not LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_PREFS_STATUS)) {
        		// valueOf throws IllegalArgumentException if the stored string is not an enum
        		// constant name.
        		status = PlaylistStatus.valueOf(
        			prefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
	
	// Persisted so it can be retrieved by components without requiring an in-memory
	// reference when the status was last explicitly set.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(STATUS_PREFS_STATUS, status.name());
    			// commit writes synchronously on the worker thread, so a readStatus right after
    			// this sees the new value.
    			prefsEditor.commit();
    		}
    	}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus last stored, so callers set the error status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any load or expansion still in progress, unless a save is under way.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
		}
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

}
