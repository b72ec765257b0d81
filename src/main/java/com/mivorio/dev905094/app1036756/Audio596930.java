/*
 * Shows one screen's audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls. Playback goes through a bound AudioService, and per-track download state goes through
 * a bound AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers; onStop unregisters the receivers and unbinds, so service broadcasts only reach the
 * screen between those calls. The playlist is either built from resource arrays or, when
 * expandable, supplied by Audio596930_PlaylistManager through LOAD, EXPAND and SAVE intents
 * answered by broadcasts. Shuffle and repeat choices are kept in SharedPreferences and copied onto
 * both the local playlist and the service's playlist.
 */
package com.mivorio.dev905094.app1036756;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev905094.app1036756.AudioService.State;
import com.mivorio.dev905094.app1036756.CacheItem.CacheStatus;
import com.mivorio.dev905094.app1036756.Playlist.RepeatMode;
import com.mivorio.dev905094.app1036756.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons and as the adapter's track click and
 * long-click listener, so row callbacks such as onTrackClick and onCreateTrackContextMenu land
 * here.
 */
public class Audio596930
extends MivorioActivity
implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener, View.OnClickListener
{
	private static boolean defaultEnabled = true;

	// region UI Controls
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the name resource has not been looked up yet; onCreate fills it from AppIdentity,
	 * and share text falls back to the app name it names.
	 */
	int appNameRes = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// endregion


	// region Audio Player
	private Playlist playlist;
	/**
	 * Set by Playlist.isExpandable. It controls load, expand and save in onCreate, onRestart
	 * and onStop, and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; callers null-check it
	 * because a bind can still be pending when controls are touched.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private AudioCacheApi pendingLoader;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * When true, the first track (index 0) is played once both the playlist and the service are
	 * present; audioConnection and refreshPlaylistView clear it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Ringtone request type (1 ringtone, 2 notification, 3 alarm), kept across the permission
	 * dialogs and the system settings round trip; -1 means nothing is pending. pendingTrackIndex
	 * holds the row for the same request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	// endregion


	// region Player Flags
	private PlayerType playerType = PlayerType.STREAM;
	// endregion


	// region ContextMenu, Toolbar, and Share Flags
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
	 * across recreation.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether the options menu keeps the refresh item; only expandable playlists set it.
	 */
	private boolean refreshNeeded;
	// endregion


	// region Track Info Dialog
	boolean showingTrackInfo;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already made instead of
	 * building another.
	 */
	private Toast toast = null;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These track-info values are saved and restored with the instance state, so dialog 2 can be
	 * refilled after the screen is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem; // also indicates we're getting track info
	TaskHost infoTask; // used for stream, asset and file info tasks
	volatile String lastBad7Html;

	/**
	 * Lower-cases the word and appends the suffix, giving "audio_event".
	 */
	private static String getEventPrefix() {
		return ("Audio".toLowerCase() + "_event");
	}
	// endregion


	// region Appearance
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Last text passed to setTrackTitle. It is saved for recreation and compared with no_track to
	 * decide whether a new title may overwrite it.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Tint for inactive shuffle and repeat states, derived from accentColor through the theme's
	 * secondary icon color.
	 */
	private int iconColor = 0xDFFFFFFF;
	// endregion


	// region Connection Status
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call whose connection may not have arrived yet; with serviceBound it
	 * keeps onStart from binding twice and tells onStop to unbind.
	 */
	private boolean serviceStarting = false;
	// endregion


	// region Context Menu and Share Options
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Read by onCreateOptionsMenu to either pin share to the action bar or remove it.
	 */
	private boolean shareMenuVisible = true;
	// endregion


	// region Blinking Time
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it, such as the
	 * track-info update, run on that thread.
	 */
	private final Handler handler = new Handler();
	// endregion


	// region Screen Orientation
	private int displayRotation = -1;
	// endregion


	// region Parent Checker
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	// endregion


	// region Autoplay
	private int autoPlayTrack = -1;
	private boolean retainedInstance;
	// endregion


	// region Service Connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		// Unwraps the service from the ServiceBinder and redraws the controls at once, so the seek
		// bar and buttons show what the service is already doing.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateControls();

			// The Paused broadcast may have come while the receivers were unregistered, so a
			// paused service on this playlist restarts the time blink here.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.State state = audioService.getState();
				if (state == State.Paused) {
					// start blinking
					if (blinker != null) blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// see if the player has a playlist
				Playlist playerList = audioService.getPlaylist();
				// A service with no playlist or an empty one adopts this screen's playlist, with
				// auto-play off so it waits for an explicit play.
				if (playerList == null || playerList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(playerList)) {
					// we're using the same playlist as the audioService was using
					playlist = playerList;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					// When the service already holds the same playlist, its instance replaces the
					// local one and the adapter is pointed at it too, so rows and playback read
					// one object.
					PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(playerList);
					}
				}

				// see if we're supposed to be playing
				if (autoPlayTrack >= 0) {
					// An explicit track from the launch intent wins over autoPlayPending; both are
					// cleared so the play happens only once per launch.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the saved preferences rather than the playlist, because the preferences
			// are what the toggle clicks read.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}
	};

	/**
	 * Bound in onStart and unbound in onStop on each start; each connect starts a fresh
	 * CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Runs on every connect. This sets the shared cache file, preloads this screen's
			// own cache file, shows the cache records in the rows and starts the cache sync.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio596930_cache.dat");
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
			}
			// The task reads this activity's fields from its background thread through this back
			// reference.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio596930.this;
			cacheTask.execute();
		}
	};
	private boolean cacheBound;
	// endregion

	// region Persisted Shuffle Mode
	private ShuffleMode getSavedShuffleMode() {
		// Reads PLAYLIST_MODE with SEQUENTIAL as default, so with preferences present the result
		// is not null; ShuffleMode.valueOf throws IllegalArgumentException for a stored name that
		// matches no constant. The playlist, service and SEQUENTIAL fallbacks apply only when
		// getPrefs returns null.
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	// endregion


	// region Persisted Repeat Mode
	private RepeatMode getSavedRepeatMode() {
		// Same lookup as the shuffle mode, under REPEAT_MODE with OFF as default; an unknown
		// stored name throws from valueOf.
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = RepeatMode.OFF;
		}
		return mode;
	}
	// endregion


	// region Shuffle
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and only tints it with the accent color; the other
		// modes reset the shuffle drawable and use iconColor. A layout without the control makes
		// this a no-op.
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button == null) return;
		switch (shuffleMode) {
			case SHUFFLE: {
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			case SEQUENTIAL: {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			default:
			{
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			break;
		}
	}
	// endregion


	// region Shuffle Mode
	private void setShuffleMode(ShuffleMode mode, String message) {
		// Applies the mode to the local playlist, shuffling it when turned on, then to the
		// service's playlist. After that it repaints the rows, updates the icon, stores the name
		// under PLAYLIST_MODE and toasts only a non-empty message.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The hasSameOrder check keeps a list already in the local one's order from being
			// shuffled a second time.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning; getSavedShuffleMode then reads the new name from
				// the same preferences.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	// endregion

	// region Repeat
	private void updateRepeatIcon(RepeatMode repeatMode) {
		// ONE_TRACK gets the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
		// accent color while OFF uses iconColor, so the accent tint marks an active repeat.
		ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (button == null) return;

		switch (repeatMode) {
			case OFF: {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			case ONE_TRACK: {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			case ALL_TRACKS: {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			default:
			{
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			break;
		}
	}
	// endregion


	// region Repeat Mode
	private void setRepeatMode(RepeatMode mode, String message) {
		// Unlike shuffle, repeat is handed to the service through setRepeatMode rather than
		// written on the service's playlist; the local playlist field is set directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	// endregion


	// region Permissions
	private void requestRingtonePermission(final int type, final int trackIndex) {
		// Needs WRITE_EXTERNAL_STORAGE. If it is held, the service starts at once for type 1, 2 or
		// 3 and the request is cleared. Otherwise the permission is requested, after a rationale
		// dialog when the system says one should be shown. The type doubles as the request code,
		// so onRequestPermissionsResult can tell the ringtone kind.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need this permission
				String message = getString(R.string.file_save_permission_request);
				// OK requests the permission with the stored code; Cancel, any other button and
				// dismissing the dialog all drop the pending request.
				showPermissionDialog(
						message,
						// onClick
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio596930.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},

						// onCancel
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingRequestCode);
			}
		} else {
			// A type outside 1 to 3 starts nothing but still clears the pending request.
			switch (type) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument; back or an
		// outside touch reaches cancelListener instead.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	// endregion


	// region Music Controls Visibility
	private BlinkRunner blinker = new BlinkRunner(
			new Runnable() {
				@Override
				public final void run() {
					// Each tick flips the current time's visibility. BlinkRunner decides how often
					// it runs, and stopBlink leaves the view visible.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	// endregion


	// region Now Playing Text
	private String buildNowPlayingText(AudioItem track) {
		// Builds "title (artist, album, year)" from the non-empty parts only; for example, title
		// Song, artist Ann, no album and year 1999 give "Song (Ann, 1999)". A title with none of
		// the three stays bare. Remote tracks get a space and their uri appended, and a track
		// without a title is shown by its uri alone.
		String nowPlaying = "";

		if (track != null) {

			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.year;

				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = trackTitle + " (";
					if (hasArtist) {
						nowPlaying += trackArtist;

						if (hasAlbum) {
							nowPlaying += (", " + trackAlbum);
						}

						if (hasYear) {
							nowPlaying += (", " + trackYear);
						}

					} else if (hasAlbum) {
						nowPlaying += trackAlbum;
						if (hasYear) {
							nowPlaying += (", " + trackYear);
						}

					} else {
						if (hasYear) {
							nowPlaying += trackYear;
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = trackTitle;
				}

				if (track.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += track.uri;
				}

			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}

		// Wrapped in listening_to. When nothing was built, for example with a null track, the
		// result stays empty so that callers fall back to the app name.
		if (nowPlaying.length() > 0) nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}
	// endregion


	// region onActivityResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the code requestWriteSettingsPermission uses for the system write-settings page.
		// If the permission is now held, the stored request is replayed, which may next ask for
		// storage access; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					this.requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	// endregion

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// region onClick
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Dispatches on the clicked view's id; ids that are not control bar buttons fall through
		// and do nothing.
		int id = view.getId();
		// Play gives the service this screen's playlist and sends a start intent for the
		// playlist's current index, or 0 without a playlist, with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
				startService(audioIntent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local current index moves and the rows are repainted, so nothing
			// starts playing.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the saved mode, so anything other than SEQUENTIAL turns shuffle
			// off.
			if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (getSavedRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	// endregion

	// region onContextItemSelected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean played = false;

		// The item id carries the row position and the group id carries the action, as
		// onCreateTrackContextMenu adds them; id -1 goes to the superclass.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Stores the item and shows dialog 3; its onPrepareDialog starts the info fetch for
			// pendingItem.
			case 6: { // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;

			// Groups 1, 2 and 3 share one path. Without WRITE_SETTINGS the settings dialog comes
			// first and onActivityResult replays the same type; with it, the storage permission
			// check follows.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
			}
			break;

			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
			}
			break;

			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
			}
			break;

			// Shares the row's now-playing text, or listening_to with the app name when that text
			// is empty; a missing item or playlist only shows a toast.
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;

			// Builds a PendingIntent that tells AudioService to play this row. It carries the
			// playlist id, the manager prefix, an optional title and a second PendingIntent that
			// reloads the saved playlist file, and it is handed to the cache download as its
			// autoplay intent. Both PendingIntents get fresh IdGenerator codes, so each request is
			// kept distinct.
			case 11: { // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent clientIntent = new Intent("com.mivorio.dev905094.app1036756.audio.action.PLAY", null,
								this, AudioService.class);
						clientIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX", index);
						clientIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							clientIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						clientIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_MANAGER_PREFIX",
								Audio596930_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							clientIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TITLE", title);
						}
						Intent loadIntent = Audio596930_PlaylistManager.createLoadIntent(this, "Audio596930_playlist.json");
						clientIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_LOAD_INTENT",
						 	PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent clientPendingIntent =
								PendingIntent.getService(this, requestCode, clientIntent, 0);
						if (clientPendingIntent != null) {
							// With the cache service bound the download call is direct; otherwise
							// a DOWNLOAD start intent carries the uri, AUTOPLAY true and the
							// PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, clientPendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY_INTENT", clientPendingIntent);
								startService(serviceIntent);
							}
							played = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			// Download without playback; items that are live or not downloadable are skipped.
			case 12: { // download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
			}
			break;

			case 13: { // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

			// Groups 14 and 15 both play the row and set played.
			case 14:
			case 15: { // play
				playTrack(index);
				played = true;
			}
			break;

			// Pause, stop and reset act only when the service holds this same playlist and the row
			// is playable; they clear retryCount and auto-play before sending the action.
			case 16: { // pause playing
				if (audioService != null && playlist != null) {
					boolean isPlaying
							= playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayable(index);
					if (isPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
			}
			break;

			case 17: { // stop playing
				if (audioService != null && playlist != null) {
					boolean isPlaying
							= playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayable(index);
					if (isPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			}
			break;

			// Reset seeks the service to 0 and stores progress 0 for the row's uri; when the
			// service is on another playlist, only the stored progress is reset, and rows repaint
			// in both cases.
			case 18: { // reset to 0
				if (audioService != null && playlist != null) {
					boolean needsInvalidate = false;
					boolean isPlaying
							= playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayable(index);
					if (isPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(index), 0);
						}
						needsInvalidate = true;

					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(index), 0);
						needsInvalidate = true;
					}

					if (needsInvalidate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Deletes the row's downloaded file, directly or through a DELETE start intent when
			// the cache service is not bound.
			case 19: { // remove download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
			}
			break;

			default: {
				return super.onContextItemSelected(item);
			}
		}

		if (played) {
			getEventPrefix();
			getActivityTitleForAnalytics();
		}

		return true;
	}
	// endregion


	// region onCreate
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio596930_activity_title);

		// The stub is replaced by the music controls layout; NO_ID keeps the id written on that
		// layout's root, which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields and reused by updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; later code calls getAdapter on it without a
		// null check.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// application name
		if (this.appNameRes == -1) {
			this.appNameRes = AppIdentity.getAppNameRes(this);
		}

		// control flags
		boolean showingTrackOrShoutcastInfo = false;
		// Restores what onSaveInstanceState wrote. A shown or pending track-info dialog later
		// makes the playlist load use max age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			showingTrackOrShoutcastInfo = showingTrackInfo || (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get auto play track
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names one row to start once the service and playlist are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file and any
		// other playlist is built straight from the resource arrays. While the manager is already
		// busy, its broadcast brings the playlist, and only the refresh state is set here.
		if (!Audio596930_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio596930_track_types, R.array.Audio596930_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is one day; 0 is sent while track info is shown or being fetched.
				long maxAge = (showingTrackOrShoutcastInfo ? 0L : 86400000L);
				loadPlaylist(maxAge);
			} else {
				// create playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This path must match the one in expandPlaylist.
				expander.path = "Audio596930/playlist_1036756_905094_596930";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio596930_track_files,
						R.array.Audio596930_track_titles, R.array.Audio596930_track_descriptions,
						R.array.Audio596930_track_types);
				// The built playlist takes the saved modes and this class's name as owner before
				// the adapter is created.
				resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a first launch the expandable flag is worked out here, since no saved state
			// supplied it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio596930_track_types, R.array.Audio596930_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Resumes the refresh animation for an expansion already in progress.
			if (Audio596930_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ads
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// The rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch color yet, so the accent comes from the toolbar theme.
		applyThemeColors(-1);
	}
	// endregion


	// region onCreateTrackContextMenu
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Adds one entry per allowed action, each with the action's group id and the row position
		// as item id, which onContextItemSelected decodes. Track info needs a non-null item, and
		// the ringtone entry needs a device with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	// endregion


	// region onCreateDialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress while it is
		// fetched. Both are managed dialogs, so onPrepareDialog fills them before each show.
		Dialog dialog = null;

		switch (id) {
			case 2: { // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // onClick
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops onSaveInstanceState from recording the
								// dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() { // onCancel
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case 3: // getting track info
			{
				String message = getString(R.string.getting_track_info);

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress cancels the running info task and
								// removes dialog 3, so the next showDialog(3) builds a fresh one;
								// with no task the dialog only closes.
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				dialog = progressDialog;
			}
			break;

			default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	// endregion


	// region onCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, share is pinned to the action bar with its own icon.
		if (shareMenuVisible) {
			// show share in actionbar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// remove share from actionbar
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a refresh started before the menu
		// existed shows its animation now through progressStarted.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	// endregion


	// region onDelayedAdLoad
	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the same container onCreate used.
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	// endregion


	// region onDestroy
	@Override
	protected void onDestroy() {
		// Cancels the info fetch and stops the blinker before dropping the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinker != null) blinker.stop();

		audioService = null;
		super.onDestroy();
	}
	// endregion


	// region onListItemClick
	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		// play selected track
		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	// endregion


	// region onOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true. The shuffle entries apply the mode but report false, so the
		// superclass handler is also called, and the repeat entries need a playlist.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			}
			break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			// Saves list position and playback state, then asks the manager to rebuild the
			// playlist; the result arrives as PLAYLIST_EXPANDED.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			break;

			// Uses the service's now-playing text while the service is prepared and adds the uri
			// for remote items. Without that it uses the playlist's current track, and finally the
			// app name.
			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// no_track is the placeholder title, so it is never shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					String url = "";
					if (currentItem != null && currentItem.isRemote()) {
						url = currentItem.uri;

						if (message.length() > 0) {
							message += " ";
						}
						message += url;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = this.buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppIdentity.getAppName(this, this.appNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				// Add data to the intent, the receiving app will decide what to do with it.
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;

			default:
			handled = false;
			break;
		}

		if (handled) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}
	// endregion


	// region onPause
	@Override
	protected void onPause() {
		// Stores the list position and playback info on each pause.
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}
	// endregion


	// region onPrepareDialog
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: { // track info
				// Each optional field shows its heading, divider and text only when non-empty, and
				// hides all three otherwise; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistView != null) { artistView.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumView != null) { albumView.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearView != null) { yearView.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeading != null) { descHeading.setVisibility(View.VISIBLE); }
						if (descLine != null) { descLine.setVisibility(View.VISIBLE); }
						if (descView != null) {
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog's layout, when
								// the restored offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) { descHeading.setVisibility(View.GONE); }
						if (descLine != null) { descLine.setVisibility(View.GONE); }
						if (descView != null) { descView.setVisibility(View.GONE); }
					}
				}
			}
			break;

			// Picks the fetch by item kind. Live streams use StreamInfoTask, asset tracks read the
			// asset file under playlist.folder with ArtworkLoadTask, and other items use CacheTask
			// with the uri; each task gets a listener built on this activity and the item.
			case 3: { // getting track info
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						String url = item.uri;

						// lastBad7Html holds the last stream url whose info fetch failed. A match
						// skips the network task, and a null url is never treated as new.
						if (isNewHtml(url)) {
							pendingItem = item;
							infoTask = new StreamInfoTask(new StreamInfoListener(this, item));
							((StreamInfoTask)infoTask).execute(url);
						} else {
							// already tried and it didn't work, so just show what we got
							showTrackInfo(item, TaskResult.empty());
						}
					} else {
						pendingItem = item;
						FileInfoListener listener = new FileInfoListener(this, item);
						if (item.isAsset()) {
							infoTask = new ArtworkLoadTask(listener);
							try {
								String assetPath = item.uri;
								String folder = playlist.folder;
								// A non-empty folder prefixes the asset path; for example, folder
								// audio and uri a.mp3 open audio/a.mp3.
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}

								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								((ArtworkLoadTask)infoTask).execute(fd);
							} catch (IOException ioE) {
								// When the asset cannot be opened, the fetch state is cleared and
								// a failure runnable is posted to the handler instead.
								ioE.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new AssetFailureRunnable(this, item));
								}
							}
						} else {
							infoTask = new CacheTask(listener);
							((CacheTask)infoTask).execute(item.uri);
						}
					}
				} else {
					// With no pending item, NoItemRunnable is posted instead of a fetch.
					if (handler != null) {
						handler.post(new NoItemRunnable(this));
					}
				}
			}
			break;
		}
	}
	// endregion


	// region onPrepareOptionsMenu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes each time the menu opens; any mode
		// other than SEQUENTIAL checks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getSavedShuffleMode();
				int shuffleResId = (shuffleMode == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(shuffleResId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getSavedRepeatMode();
				int repeatResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: repeatResId = R.id.repeat_mode_off; break;
					case ONE_TRACK: repeatResId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatResId = R.id.repeat_mode_all; break;
				}
				MenuItem subItem = subMenu.findItem(repeatResId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	// endregion


	// region onRequestPermissionsResult
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code is the ringtone type stored by requestRingtonePermission, so 1, 2 and 3
		// map to ringtone, notification and alarm. A denial starts nothing, and the pending
		// request is cleared after every result.
		switch (requestCode) {
			case 1: {
				// An empty grantResults, as when the request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	// endregion


	// region onRestart
	@Override
	protected void onRestart() {
		// For expandable playlists the manager's saved status decides the refresh: EXPANDED
		// re-expands, SAVED reloads with a one-day max age, and any other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio596930_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	// endregion


	// region onRestoreInstanceState
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	// endregion


	// region onResume
	@Override
	protected void onResume() {
		super.onResume();
	}
	// endregion


	// region onRetainCustomNonConfigurationInstance
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	// endregion


	// region onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys onCreate reads back; the scroll offset comes from the open track-info
		// dialog, so onPrepareDialog can scroll back to it.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	// endregion


	// region onStart
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reread from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service
		if (!serviceBound && !serviceStarting) {
			// The flag is set before bindService, so a later onStart before the connection arrives
			// does not bind again.
			serviceStarting = true;
			Intent audioIntent = new Intent("com.mivorio.dev905094.app1036756.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to the cache service; onStop unbinds it
		bindService(new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// set up service broadcast receiver
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and nulls the field, so each start registers it once.
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036756.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036756.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036756.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036756.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev905094.app1036756.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register for set ringtone
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev905094.app1036756.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// register for playlist manager messages
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the controls from what is known now; the connection callback redraws them when the
		// service arrives.
		updateControls();
	}
	// endregion


	// region onStop
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		super.onStop();

		// save expanded playlist
		if (playlistExpandable && !Audio596930_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// stop cache sync
		if (cacheTask != null) {
			// Cancelling before unbinding lets the sync loop's isCancelled check end the walk over
			// the playlist.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		unbindService(cacheConnection);

		// unregister from bound service
		if (serviceBound || serviceStarting) {
			// Also a bind whose connection has not arrived, or was lost. Unbinding resets both
			// flags, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// unregister from service broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// unregister from SetRingtoneServiceReceiver broadcasts
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// unregister from PlaylistManagerReceiver broadcasts
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With these nulled, setTrackTitle, resetProgress and updateControls look the views up
		// again, and a null titleView also makes updateControls take the title from the service.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	// endregion


	// region onToolbarSwatchReady
	@Override
	protected void onToolbarSwatchReady(int stdColor, int accentColor) {
		// -1 means the swatch had no color; otherwise the controls bar takes the toolbar color.
		// The accent is passed on as is, so -1 there falls back to the theme.
		if (stdColor != -1) {
			toolbarColor = stdColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	// endregion


	// region onUserLeaveHint
	@Override
	protected void onUserLeaveHint() {
		// user pressed home or recent tasks
	}
	// endregion


	// region setContentView
	@Override
	protected void setContentView() {
		// Supplies audio_main as the layout.
		setContentView(R.layout.audio_main);
	}
	// endregion

	// region Activity Properties
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio596930_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	// endregion


	// region Private Methods
	private boolean isNewHtml(String url) {
		return !(url == null || url.equals(lastBad7Html));
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file at the cache
	 * service's resolved path exists; CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * With -1 the accent comes from the toolbar theme's icon color when the theme attribute is
	 * set; otherwise the current accentColor stays. iconColor starts as the accent and becomes the
	 * theme's secondary color for it. Transport buttons and time texts take the accent, while
	 * shuffle and repeat take iconColor until their update methods retint them by mode.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				accentColor = ThemeUtils.getIconColor(themeContext);
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		this.iconColor = this.accentColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			this.iconColor = ThemeUtils.getSecondaryIconColor(themeContext, this.accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}

		trackText = (TextView) findViewById(R.id.time_current);
		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		trackText = (TextView) findViewById(R.id.time_total);
		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 WRITE_SETTINGS is granted at install, so it counts as held.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void expandPlaylist() {
		// The expander's empty playlist carries the path and modes. It is made the manager's
		// current list before the EXPAND intent is sent.
		Intent intent = new Intent("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio596930_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio596930/playlist_1036756_905094_596930";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio596930_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager gets the resource ids of the track arrays, the save file name and a flag to
		// save after expanding; the result comes back as PLAYLIST_EXPANDED, which stops the
		// animation started below.
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596930_track_files);
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596930_track_titles);
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596930_track_descriptions);
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596930_track_types);
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME", "Audio596930_playlist.json");
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Mode preferences live in a named file, separate from getPreferences, which holds the list
	 * position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev905094.app1036756.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever its play state; UI
	 * updates and the service receiver are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.action.LOAD", null,
				this, Audio596930_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME", "Audio596930_playlist.json");
		intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Moves the local current index. If the adapter has an item there and the service is bound,
	 * the service then gets this playlist and a play intent for that index; without a service only
	 * the index change remains.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// create the intent
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);

			// Clearing titleView makes the next updateControls take the title from the service.
			titleView = null;

			// A service that is not yet bound is bound with the same intent, and its connection
			// then draws the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * The first call creates the adapter with cacheService, which stays null until the cache
	 * connection sets it; later calls only swap the playlist. The list then scrolls to the row
	 * savePlaybackState stored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio596930);
			adapter.setCache(cacheService);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An active service autoplays; a paused service autoplays only when it holds a
			// different playlist. For example, paused on this same playlist gives no play. Either
			// way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean shouldAutoplay = audioService.isActive();
				if (!shouldAutoplay && audioService.isPaused()) {
					shouldAutoplay = !serviceHasPlaylist;
				}

				if (shouldAutoplay) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if (autoPlayPending) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean shouldAutoplay = audioService.isActive();
				if (!shouldAutoplay && audioService.isPaused()) {
					shouldAutoplay = !serviceHasPlaylist;
				}

				if (shouldAutoplay) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the request, and on OK opens the system write-settings page for this package with
	 * request code 50, which onActivityResult matches.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				// onClick
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev905094.app1036756"));
								startActivityForResult(intent, 50);
							}
							break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},

				// onCancel
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Saves the first fully visible row, 0 when there is none, plus the playlist's player state
	 * and current index; refreshPlaylistView reads listIndex back.
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// save the list position
					editor.putInt("listIndex", firstVisiblePosition);

					// save playback info
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current playlist, which is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.action.SAVE", null, this, Audio596930_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME", "Audio596930_playlist.json");
		Audio596930_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread removes the progress dialog and
	 * fills the track-info fields. A non-empty result puts its stream title under the item title
	 * after a blank line and builds the online, listener, peak, max and bitrate lines. Artist,
	 * album and year are always cleared.
	 */
	void showTrackInfo(final AudioItem item, final TaskResult result) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					if (result != null && result != TaskResult.empty()) {
						String newLine = System.getProperty("line.separator");

						String description = result.getStreamTitle();
						if (description.length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + description;
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo = getString(result.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// show the dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressStarted keeps
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean shouldStart = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			shouldStart = false;
		}
		progressStarted = shouldStart;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid row. Live streams are refused for
	 * every type, and a ringtone alone is refused without telephony; the item, folder and type
	 * then go to SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						String typeLabel = getTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
						return;
					} else {
						if (!this.hasTelephony()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getTypeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up.
	 */
	void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
	}

	/**
	 * If the service's list does not match the current one but is the same playlist as the new
	 * one, the new list's index is set to the service's track. A service on some other playlist
	 * makes it return early. Otherwise the new list takes the service's state and the service
	 * adopts it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// keep the track the service is playing selected
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when its item is the one actually
					// playing; otherwise the playing item is searched in the new list, first by
					// item and then by uri.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * With no service, or another playlist in the service, the bar resets to 0:00, no_track and
	 * the play button. Otherwise the seek bar spans the service's duration, shows the position
	 * and, while playing, schedules progressUpdater one second out.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// set playhead and total time
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it was never set, shows no_track, or
					// titleView was cleared, so a title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// set listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic setProgress calls also reach this listener, so only user
						// drags seek the service, and only for this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	// endregion


	// region Seekbar Updates
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service reports playing and seekBar is non-null,
		// so a stop or onStop nulling seekBar ends the chain.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	// endregion


	// region AudioCacheServiceReceiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	// endregion

	// region AudioServiceReceiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this screen's playlist.
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev905094.app1036756.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.STATE");
				intent.getIntExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a State name. valueOf throws for any other
				// value.
				AudioService.State playerState = AudioService.State.valueOf(stateName);
				// Playing redraws everything, and Preparing shows the new title with 0:00 and the
				// pause button. Stopped resets progress and clears the title, and Paused shows
				// play and starts blinking. The rows are repainted after any state.
				switch (playerState) {
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
					}
					break;

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;

					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlink();

						// clear track info
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// The title is blanked only when it shows real text, so no_track stays
							// in place.
							setTrackTitle("");
						}
					}
					break;

					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					default:
					break;
				}

				// update the track list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev905094.app1036756.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when missing.
					int position = intent.getIntExtra("com.mivorio.dev905094.app1036756.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev905094.app1036756.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text becomes an
				// empty title unless the current title is no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev905094.app1036756.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev905094.app1036756.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	// endregion

	// region CacheSyncTask
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by the cache connection before execute; doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio596930 activity;

		/**
		 * Walks the playlist off the main thread, reconciling each row's cache record with the
		 * files on disk and with the service's current item. It returns whether any record
		 * changed, so onPostExecute repaints the rows at most once per run. Each iteration checks
		 * isCancelled.
		 */
		@Override
		protected final Boolean doInBackground(Object... parameters) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change applies from the next sync.
				boolean useCache = NetworkUtils.canUseCache();
				boolean autoCache = NetworkUtils.canAutoDownload(activity);
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached flag is kept only when useCache is on and the local
									// file still exists. Every other case clears it.
									if (!(useCache && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									// this state is finished, so repair it in place
									if (useCache && activity.cachedFileExists(cacheItem.filePath)) {
										// DOWNLOADED is finished, so it is resolved here. It
										// becomes cached when the file is present under useCache,
										// and NONE otherwise.
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheStatus.NONE);
									}
									changed = true;
								}
								CacheStatus status = cacheItem.status;
								// Only rows already QUEUED are downloaded automatically, and only
								// when auto download is allowed and the item is downloadable and
								// not live.
								if (autoCache && status == CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
									// A PLAYING or STREAMING record on a row that is not the
									// service's current item becomes STOPPED.
									if (!isPlayingPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(uri, CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The current row is marked STREAMING or PLAYING while the service
							// plays and PAUSED while it is paused; a stopped service leaves the
							// record unchanged.
							if (isPlayingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheStatus.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheStatus.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached and DOWNLOADED repairs run, and continue
					// skips rows that need no change so they do not set changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (useCache && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									// this state is finished, so repair it in place
									if (useCache && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheStatus.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// check for cancellation
			if (isCancelled()) {
				return;
			}

			// update the list
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	// endregion

	// region PlaylistManagerReceiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED takes the manager's current playlist with the saved modes. It syncs the
			// service, rebuilds rows and icons, saves the list back and redraws the controls; a
			// null playlist ends handling early.
			if ("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// whether the service uses the same playlist as we do
				boolean samePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// preserve any modes previously set as they might have changed since load or expand
				RepeatMode saved = getSavedRepeatMode();
				// samePlaylist was computed against the old playlist before it is replaced; a
				// service with no playlist also counts as same.
				ShuffleMode shuffleMode = getSavedShuffleMode();

				// get the new playlist
				Playlist activePlaylist = Audio596930_PlaylistManager.getCurrentPlaylist();
				if (activePlaylist != null) {
					playlist = activePlaylist;
					playlist.repeatMode = saved;
					playlist.shuffleMode = shuffleMode;
				} else {
					return;
				}

				// preserve player state
				syncServicePlaylist(playlist);

				refreshPlaylistView();

				// update toolbox
				updateShuffleIcon(getSavedShuffleMode());
				updateRepeatIcon(getSavedRepeatMode());

				// The saved file now carries the modes just applied to the loaded playlist.
				savePlaylist();

				if (samePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				}

				// update controls
				updateControls();

				if (audioService != null && isPlayingPlaylist()) {
					AudioService.State state = audioService.getState();
					if (state == State.Paused) {
						// start blinking
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// whether the service uses the same playlist as we do
				boolean samePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// preserve any modes previously set as they might have changed since load or expand
				RepeatMode saved = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();

				// get the new playlist
				Playlist activePlaylist = Audio596930_PlaylistManager.getCurrentPlaylist();
				if (activePlaylist != null) {
					playlist = activePlaylist;
					playlist.repeatMode = saved;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh animation stops even when the manager had no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev905094.app1036756.Audio596930.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// STATUS must name a PlaylistStatus, or valueOf throws; only an expansion
					// error has a visible effect, ending the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							// ignore
							break;
					}
				}
			}
		}
	}
	// endregion

	// region SetRingtoneReceiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev905094.app1036756.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	// endregion

}
