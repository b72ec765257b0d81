/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker,
 * reporting each outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents;
 * the worker runs the first three, and CANCEL is acted on as soon as it arrives. A static current
 * playlist links the steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each state
 * change is written to private shared preferences, so other code can poll it through readStatus
 * and the isLoading, isSaving and isExpanding helpers.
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

public class Audio596876_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, PREFIX is also the name of the shared preferences file that
	 * holds the status.
	 */
	private static final String PREFIX = "com.mivorio.dev905094.app1036756.Audio596876.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev905094.app1036756.PlaylistManager.extra.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are set by CANCEL in onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio596876_PlaylistManager() {
		super("Audio596876_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio596876_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finishes without cancel or failure and the data is
	 * fresh enough. It also notifies AudioService. Otherwise it returns null and leaves the reason
	 * in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long requiredMaxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On cancel or failure, null is returned. A cancel leaves the status as the caller
				// set it, and a failure sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: with requiredMaxAge 86400000 and a timestamp 90000000 ms before
					// now, age is 90000000, which is over the limit, so the result is STALE. A
					// timestamp in the future gives a negative age, which also counts as stale.
					final long age = now - this.loader.timestamp;
					if (requiredMaxAge > 0L && (age < 0L || age > requiredMaxAge)) {
						//  The playlist is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets the current playlist and
						// sends BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			// The stored string must be a PlaylistStatus constant name, because valueOf converts
			// it back.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success means a non-null playlist, a non-empty filename and no IOException. The result is
	 * SAVED and a PLAYLIST_SAVED broadcast. Any other path sets ERROR_SAVING and sends an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// The status is also kept in the shared preferences.
		final SharedPreferences preferences = this.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports whatever status is current, so callers set the failure status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
	 * may end with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so only loads are stopped when the service is
		// destroyed. A running or pending expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than 86400000 ms (24 hours) is treated as
				// stale.
				final long maxAgeLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeLimit);
					// Cancellation is checked after the load returns. A CANCEL that arrives
					// mid-load therefore wins over a loaded playlist and is reported as
					// CANCELLED_LOADING.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						//  Successful load.
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, this.status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					//  Get resource IDs and details of file (if any) to save to.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so it passes this check. The later save
					// then fails with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						// Reported below as CANCELLED_EXPANDING.
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								// Each of the four resource ids must name a string-array resource,
								// because the extras default to 0 when absent.
								final String[] filenameTemplates = resources.getStringArray(filesResId);
								final String[] titleTemplates = resources.getStringArray(titlesResId);
								final String[] descriptionTemplates = resources.getStringArray(descriptionsResId);
								final String[] trackTypeTemplates = resources.getStringArray(trackTypesResId);
								// The expander takes its range and format settings from the
								// current playlist, so expanding depends on a playlist having been
								// loaded or set first.
								this.expander.expansionType = playlist.expansionType;
								this.expander.expansionEnd = playlist.expansionEnd;
								this.expander.expansionStart = playlist.expansionStart;
								this.expander.expansionFormat = playlist.expansionFormat;
								expandedPlaylist = this.expander.expand(filenameTemplates, titleTemplates, descriptionTemplates,
										trackTypeTemplates).build();
							}
						}
					}
					// A CANCEL during expansion discards any result and reports
					// CANCELLED_EXPANDING with the original playlist id.
					if (this.cancelled || this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
						// The save happens after the EXPANDED broadcast. Its own SAVED or
						// ERROR_SAVING then replaces the EXPANDED status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//  Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued. Cancelling here can interrupt work
	 * already running on the worker, which a queued CANCEL could only reach after that work ends.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
