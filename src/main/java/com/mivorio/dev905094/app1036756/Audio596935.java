/*
 * Runs a playlist screen that builds, loads or expands a list of audio tracks, shows it in a
 * RecyclerView, and mirrors and controls playback held by a bound AudioService. onStart binds the
 * player and cache services and registers three local receivers, and onStop undoes all of that.
 * Playlist loads, expansions and saves are sent to Audio596935_PlaylistManager with startService
 * and come back as PLAYLIST_* broadcasts, which replace the playlist field and hand it to the
 * service. Player broadcasts drive the play/pause buttons, seek bar, title and a time label that
 * blinks while paused. Shuffle and repeat choices live in shared preferences and are copied into
 * both the local and the service playlist, while context menu groups set ringtones after
 * permission checks, share, download, delete or show track info fetched by background tasks.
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

import java.io.File;
import java.io.IOException;

public class Audio596935 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {
    /**
     * Dialog ids for the managed dialogs: showDialog with DIALOG_PROGRESS_TRACK_ARTWORK starts a
     * metadata fetch in onPrepareDialog, and showTrackInfo later swaps that progress dialog for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_ARTWORK = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
     * first bind and after destruction; nearly every method checks it before use.
     */
    private AudioService audioService;

    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true once the connection callback arrived, bindRequested once bindService
     * was called; onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still pending at stop is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    /**
     * These flags gate both which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; showShareAction decides whether the share action is
     * pinned to the toolbar or removed.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * The list shown in the rows; it is replaced by manager broadcasts, by the service's own
     * instance when both are the same playlist, or built straight from resource arrays in
     * onCreate.
     */
    private Playlist playlist;

    // Used to restore the scroll position in the list
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // UI elements
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Both are recomputed by applyColors; modes that are switched on (shuffle, repeat one or all)
     * and the play controls use defaultTint, while modes that are off use activeTint.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    /**
     * Set from onToolbarSwatchReady only when a real color arrives, and painted onto the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Each run of the blinker flips the current-time label between visible and invisible;
     * stopBlink forces it visible again so a stopped blink never leaves the label hidden.
     */
    private boolean blinkState = false;
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so runnables posted through it by
     * showTrackInfo and onPrepareDialog run on the UI thread even when a background task calls in.
     */
    private final Handler handler = new Handler();

    // Holds a task that periodically updates the UI to show play progress.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; onStop clears seekBar, so a pending run
            // after stop stops here.
            if (audioService == null || seekBar == null)
                return;

            // The service reports -1 when it has no position; in that case the label falls back to
            // 0:00 instead of a formatted time.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Reposts only while playing, so pause or stop ends the one-second loop; updateUi
            // starts it again when playback resumes.
            if (audioService.isPlaying()) {
                // Update again later
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True when the resource track types allow expansion; then the list comes through the manager,
     * is saved on stop and reloaded or re-expanded on restart. Kept in instance state so a
     * recreated screen doesn't recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    // If true, the first track is played once the playlist is ready
    private boolean pendingRefresh;

    /**
     * Set while the activity is handing over non-configuration state and cleared again in onPause.
     */
    private boolean inConfigChange;

    // If not -1, this is the track that will be played once the playlist is ready
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int rotation = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when that item is removed;
     * showRefreshMenu then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh progress was requested before the menu existed; onCreateOptionsMenu reads
     * it to expand the refresh action once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * These fields hold the contents of the track info dialog and whether it is open; they go into
     * the instance state so onPrepareDialog can refill the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The three receivers are non-null only between onStart, which creates and registers them, and
     * onStop, which unregisters and clears them.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound = false;
    /**
     * Set when the cache service connects; the adapter and the download, delete and rewind actions
     * use it, falling back to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * One sync task per cache connection; onStop cancels it so its loop ends early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle, saved and restored with the instance; comparing it with
     * the no_track string decides whether a player message may be overwritten.
     */
    private String statusText;

    /**
     * Track whose info is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and saved as a parcelable so a fetch in progress
     * survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled in onDestroy or when the progress dialog is cancelled,
     * and cleared by showTrackInfo when a result arrives.
     */
    TaskHost metadataTask;
    /**
     * Compared with a live stream uri by isNewHtml to decide whether stream metadata is fetched;
     * kept across recreation through the instance state.
     */
    volatile String lastBad7Html;
    private AudioCacheApi pendingBinding;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Resolved lazily once from AppIdentity; used to name the app in share text.
     */
    int appNameRes = -1;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index remembered while a
     * permission or the settings screen is pending; -1 means nothing is pending. The type also
     * serves as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * A single Toast reused by showToast so quick mode changes replace the text instead of
     * queueing messages.
     */
    private Toast toast = null;

    /**
     * Receives results from the playlist manager: loaded and expanded lists are adopted with the
     * local shuffle and repeat choices, handed to the service and shown; a missing saved list
     * triggers an expansion; an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This broadcast indicates a playlist was loaded
                boolean replaceList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // replaceList, computed just above from the old playlist, is false when there is
                // no service or the service holds a different playlist, and true when it holds
                // none or this same list. For example a service playing another screen's list
                // keeps it untouched.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager's current playlist is shared static state; it is null when no list
                // was produced, and then nothing here changes.
                Playlist loaded = Audio596935_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The final list needs to use the local settings for shuffle and repeat
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected inside the
                    // new list before the rows are refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Save to cache
                    savePlaylist();

                    // Replacing the service's playlist
                    if (replaceList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateUi();

                    // When the service is paused on this list the time label blinks, matching the
                    // Paused branch of AudioServiceReceiver.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // This broadcast indicates there's no playlist to load
                expandPlaylist();
            } else if ("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This broadcast indicates the playlist was expanded
                boolean replaceList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Audio596935_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // The final list needs to use the local settings for shuffle and repeat
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    // Replacing the service's playlist
                    if (replaceList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hidden whether or not a list came back, so the refresh progress always ends
                // after an expansion broadcast.
                hideRefreshMenu();
            } else if ("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // This broadcast indicates the playlist was saved
            } else if ("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra is the name of a PlaylistStatus constant; only an expansion
                    // error changes the screen, by ending the refresh progress.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(error);
                    switch (statusCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev905094.app1036756.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player controls; every event is dropped unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events related to other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state extra is the name of an AudioService.State constant, turned back into the
            // enum with valueOf.
            if ("com.mivorio.dev905094.app1036756.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.STATE");
                intent.getIntExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // The seek bar is looked up again because onStop clears the field. The title
                    // is blanked only when it shows something other than the no_track text, so
                    // that message stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the play button visible and starts the blinking time label.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // updateUi restarts the progress loop and resyncs duration and position for
                    // the new playing state.
                    case Playing:
                        updateUi();
                        updatePlayControls(true);
                        stopBlink();
                        break;

                    // Preparing already shows the pause button and rewinds the seek bar and time
                    // label to zero for the incoming track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change so each row can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev905094.app1036756.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the current-time label together.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev905094.app1036756.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev905094.app1036756.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. When the service is stopped and the title shows
                // another message, the new text is replaced by an empty one; for example a stopped
                // player with title "Song A" receiving "Song B" shows a blank title.
                String text = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.State.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev905094.app1036756.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev905094.app1036756.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line in place of the track name.
                String error = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection for AudioService, which runs in this process; on connect the activity and service
     * agree on one playlist instance, then any auto play requested by the intent or a refresh is
     * started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in this process, so the binder holds a reference to it
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below so the controls reflect the service's
            // state as soon as it is reachable.
            updateUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty copy of this same playlist, the activity adopts the
            // service's instance so both share one selection; if it holds another list it is left
            // alone; if it holds none or an empty one, it gets this list. In each changed case
            // auto play is switched off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist(); // The playlist used by the service
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent wins over pendingRefresh, which plays track
                // 0; both are cleared once used so the play happens only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * The cache service has no UI. It performs file downloads and keeps track of their status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the cache service itself; once it is known the
            // rows get it and a cache sync is started.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache service is told which state file to use and which one to preload before
            // any download is started through it. The rows show its records, then the cache sync runs.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio596935_cache.dat");
            // The adapter may not exist yet when the cache connects; refreshList passes the cache
            // to an adapter it creates later.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            // The activity is set on the task before execute because doInBackground reads all of
            // its state through that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio596935.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingBinding is dropped along with the flag; audioCacheService itself keeps its
            // reference.
            cacheBound = false;
            pendingBinding = null;
        }
    };

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the player's state, returning true when any record changed so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596935 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Nothing is checked until both the playlist and the cache service exist; the result
            // then stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // loadCache decides whether cached files count as usable; autoDownload decides
                // whether queued items start downloading now.
                boolean loadCache = NetworkUtils.canUseCache();
                boolean autoDownload = NetworkUtils.canAutoDownload(activity);
                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another list, so
                    // sameItem below is false for every track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled on each track, so cancelling from onStop stops
                    // it between tracks.
                    for (int track = 0; track < count && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isAvailable(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A record flagged as cached is cleared when cached files may not be
                            // used or the file is gone.
                            if (cacheItem.cached) {
                                if (!(loadCache && activity.cachedFileExists(cacheItem.filePath))) {
                                    // Cached file is not available (maybe SD card not available)
                                    activity.audioCacheService.setCached(itemUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (loadCache && activity.cachedFileExists(cacheItem.filePath)) {
                                    // Update download status
                                    activity.audioCacheService.setCached(itemUri, true);
                                } else {
                                    // Revert to no download
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                            // Queued items need to be downloaded
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued items are downloaded only with auto download allowed and only
                            // when the item is downloadable and not a live stream.
                            if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !sameItem)) {
                                // Reset it so it can be downloaded or played again
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                updated = true;
                            }
                        }

                        // The track the service is on gets a status matching the player: STREAMING
                        // or PLAYING while playing depending on isStreaming, PAUSED when paused;
                        // in any other state the record is left as it is.
                        if (samePlaylist && sameItem) {
                            // Set the cache state to match the service state
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setStatus(itemUri, newStatus);
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; queued downloads and player
                    // states are not touched in this branch.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int track = 0; track < count && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.audioCacheService.isAvailable(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A cached record whose file is still usable is skipped; otherwise the
                            // cached flag is cleared.
                            if (cacheItem.cached) {
                                if (loadCache && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                // Cached file is not available (maybe SD card not available)
                                activity.audioCacheService.setCached(itemUri, false);
                            } else {
                                // Only DOWNLOADED records are checked here; any other status is
                                // skipped.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (loadCache && activity.cachedFileExists(cacheItem.filePath)) {
                                    // Update download status
                                    activity.audioCacheService.setCached(itemUri, true);
                                } else {
                                    // Revert to no download
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // Returned boxed as a Boolean because the task is raw-typed; onPostExecute casts it
            // back.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            // Rows are redrawn only when the pass finished uncancelled and something changed.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type for this screen.
        return getString(R.string.Audio596935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the given key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up controls, the list and the playlist; then, unless the manager is already working,
     * loads a saved list for expandable playlists or builds the list straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596935_activity_title);

        // The stub becomes the music controls bar. With NO_ID as inflated id the inflated root
        // keeps its own id, which onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up playback mode indicators
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and by many
        // methods afterwards.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the name resource as not resolved yet.
        if (appNameRes == -1) {
            appNameRes = AppIdentity.getAppNameRes(this);
        }

        // hasSavedState becomes true when the info dialog was open or a track info fetch was
        // pending; it then forces a fresh load below.
        boolean hasSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = hasSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasSavedState |= (pendingItem != null);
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

            // These three flags are restored so a recreated screen keeps its refresh menu state
            // even when the manager is still busy and nothing is recomputed below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack; any other value is played once the
            // playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // When the manager is idle, expandable playlists are loaded from the saved JSON file and
        // other playlists are built at once from the resource arrays.
        if (!Audio596935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596935_track_types,
                    R.array.Audio596935_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when restoring dialog state and otherwise one day: 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, passed as the load's maximum age.
                long maxAge = (showingTrackInfo || hasSavedState) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // The builder gets the playlist path, the four resource arrays, automatic
                // expansion, the stored shuffle and repeat modes and this class name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio596935/playlist_1036756_905094_596935";
                expander = expander.fromResources(this,
                        R.array.Audio596935_track_files,
                        R.array.Audio596935_track_titles,
                        R.array.Audio596935_track_descriptions,
                        R.array.Audio596935_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio596935.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load or expand is already running; its result arrives as a broadcast.
            if (savedInstanceState == null) {
                // Without saved state the flags have to be recomputed here; with saved state they
                // were already restored.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596935_track_types,
                        R.array.Audio596935_track_files);
            }
            if (Audio596935_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Allow the music to be controlled by hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Save the rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may yield null, and rotation then stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 selects the theme's icon colors until a toolbar swatch arrives.
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        // Content layout used for this screen.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again once the base activity signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its result is not shown on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Services are unbound in onStop, so only the blinker and the service reference are
        // released here.
        if (blinker != null) blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys written here must match the ones read in onCreate.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing; otherwise the last
        // known value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll; OK or cancel marks it closed.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog creates a fresh one.
            case DIALOG_PROGRESS_TRACK_ARTWORK: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_ARTWORK);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed from the menu
        // entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is only shown if the playlist can be expanded
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base activity's overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode: SEQUENTIAL checks off,
        // anything else checks on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Repeat modes map one to one onto the three submenu entries, with OFF and unknown
                // values checking off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        // Order matters: the playlist is saved, the cache sync cancelled and both services unbound
        // before receivers are removed and cached views dropped.
        super.onStop();

        // An expandable playlist is written out on stop, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so two writes of the same
            // file are not started.
            if (!Audio596935_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbound unconditionally because onStart binds the cache on every start.
        unbindService(cacheConnection);

        // Unbind the audio service (it's still running for notifications)
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these forces the next lookups to find the views again and ends the progress
        // loop, which returns when seekBar is null.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers, then refreshes the controls.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        // Bind this activity to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev905094.app1036756.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service on every start; onStop unbinds it
        bindService(new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when onStop has cleared it, so one instance
        // is registered per visible period.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev905094.app1036756.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the controls up to date with whatever state the service already has.
        updateUi();
    }

    @Override
    protected void onToolbarSwatchReady(int overallColor, int iconColor) {
        // -1 means no toolbar color was found; the bar then keeps its current background.
        if (overallColor != -1) {
            toolbarColor = overallColor;
            LinearLayout theLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (theLayout != null)
                theLayout.setBackgroundColor(toolbarColor);
        }

        // iconColor of -1 makes applyColors fall back to the theme's icon color.
        applyColors(iconColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Stores the list position and player state each time the screen loses focus.
        super.onPause();

        // Remember the last list position
        savePosition();

        inConfigChange = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's last status decides the restart work: EXPANDED
        // expands again, SAVED reloads the saved file with a one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio596935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Play hands the local list to the service and starts the play action on the current
        // index, or index 0 without a playlist; pause and stop only send actions.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list, previous and next go to the service; otherwise only
            // the local selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio596935.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio596935.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes mean no valid row and are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // The menu item id carries the track index and the group id selects the action: 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with phone hardware, as hasPhone reports.
        if (allowRingtone && hasPhone()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index from onCreateTrackContextMenu; -1 marks an item not
        // created there.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For the three sound types, a device that may write settings goes straight to the
            // storage permission step; otherwise the user is sent to the write-settings screen
            // first.
            case 1: // Set ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(1, trackIndex);
                    } else {
                        requestSettingsAndSet(1, trackIndex);
                    }
                }
                break;
            case 2: // Set notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(2, trackIndex);
                    } else {
                        requestSettingsAndSet(2, trackIndex);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(3, trackIndex);
                    } else {
                        requestSettingsAndSet(3, trackIndex);
                    }
                }
                break;
            case 4: // Share this track
            {
                Intent sendIntent = null;
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // An item without title or uri gives empty text, replaced by a message
                            // naming the app.
                            String shareInfo = describeTrack(selectedItem);
                            if (shareInfo.length() == 0) {
                                // Still a good idea to reference the app
                                shareInfo = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        } else {
                            Toast.makeText(Audio596935.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio596935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;

            case 6: // Show track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        // Show the progress dialog that will go away when the
                        // metadata is returned
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS_TRACK_ARTWORK);
                    }
                }
                break;

            // Builds a PLAY intent for the service with track, playlist id, manager prefix and
            // title, plus a pending LOAD of the saved list so it can be reloaded after the
            // download; the cache downloads the file and then fires the play intent.
            case 11: { // In playlist, download track, then play it
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && (selectedItem.isDownloadable() && !selectedItem.type.isLive())) {
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String currentTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev905094.app1036756.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596935_PlaylistManager.prefix());

                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TITLE", currentTitle);
                        }

                        // Lets the player reload this playlist after the download
                        Intent loadIntent = Audio596935_PlaylistManager.createLoadIntent(
                                this, "Audio596935_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator, so it
                        // does not overwrite another pending intent with the same action.
                        PendingIntent notifyLoadList = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_LOAD_INTENT",
                                notifyLoadList);

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache bound the download is requested directly; otherwise
                            // the DOWNLOAD action starts the cache service with the autoplay
                            // intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                // Force download to start (cache may not be bound)
                                Intent intent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: { // In playlist, download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && (selectedItem.isDownloadable() && !selectedItem.type.isLive())) {
                        // Plain download without playing; the service fallback sends AUTOPLAY
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            // Force download to start (cache may not be bound)
                            Intent intent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 13: { // In playlist, cancel download
                // Cancelling needs the bound cache; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause the player on specified track
                // Pause and stop act only when the row is the current track of the same playlist
                // in the service.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop the player
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Reset to beginning of track
                // On the playing track the player seeks to 0 and the stored progress resets; on
                // another track only the stored progress resets, which needs the cache. Rows
                // redraw only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: { // In playlist, delete track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Deletes the cached file through the bound cache or through the DELETE
                        // action.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            // Send cache delete intent (cache may not be bound)
                            Intent intent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true even when its guards skipped the action.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the ringtone type from requestWriteAndSet; a grant continues with
        // the remembered track, and the pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the write-settings screen; when writing is now allowed the
        // storage permission step continues with the remembered type and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestWriteAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // Refresh saves the list position and expands the playlist again.
        if (id == R.id.refresh) {
            // Refresh the list
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = ((id == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            // Repeat changes from the menu need a playlist; without one the item falls through to
            // the base class.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode;
                if (id == R.id.repeat_mode_all) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                } else if (id == R.id.repeat_mode_single) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String shareInfo = "";

            // The text depends on the mode: playing stream or selected track
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareInfo = getString(R.string.listening_to, title);
                }
                AudioItem selectedItem = audioService.getCurrentItem();
                if (selectedItem != null && selectedItem.isRemote()) {
                    if (shareInfo.length() > 0) {
                        shareInfo += " ";
                    }
                    shareInfo += selectedItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem selectedItem = playlist.getCurrentItem();
                shareInfo = describeTrack(selectedItem);
            }
            if (shareInfo.length() == 0) {
                // Still a good idea to reference the app
                shareInfo = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameRes));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
            startActivity(sendIntent);
            handled = true;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void updatePlayControls(boolean startPlay) {
        // The pause button shows only when playback is requested and the service plays this list;
        // otherwise play shows.
        boolean isPlay = startPlay && isPlayingThisPlaylist();
        // Toggle between Play and Pause button depending on player state
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the mode on the local and the service list, redraws, updates the button and stores the
     * mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String forToast) {
        // Playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Service playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local list,
                // so a shared instance already shuffled above is not shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);

        // Persist
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before the toast.
                editor.commit();
            }
        }

        if (forToast != null && forToast.length() > 0)
            showToast(forToast);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable with the default tint; SEQUENTIAL and other
            // values reset the drawable and use the active tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat
            // icon and differ by tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateIndicators() {
        // Both indicators follow the stored modes, not the playlist fields.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the service and the local list, updates the button and stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String forToast) {
        // Service player
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        // Local playlist
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // Persist
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (forToast != null && forToast.length() > 0)
            showToast(forToast);
    }

    /**
     * Returns the "listening to" text describing the specified track, or an empty string when the
     * track has neither a title nor a uri.
     */
    private String describeTrack(AudioItem selectedItem) {
        // Example: title T, artist R, year Y and no album gives "T (R, Y)"; a remote item adds a
        // space and its uri; the whole is wrapped in the listening_to string.
        String itemTitle = "";

        if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
            boolean hasAlbum = selectedItem.album != null && selectedItem.album.length() > 0;
            boolean hasArtist = selectedItem.artist != null && selectedItem.artist.length() > 0;
            boolean hasYear = selectedItem.year != null && selectedItem.year.length() > 0;
            itemTitle += selectedItem.title;
            if (hasAlbum || hasArtist || hasYear) {
                itemTitle += " (";
            }
            if (hasAlbum) {
                itemTitle += selectedItem.album;
                if (hasArtist) {
                    itemTitle += ", " + selectedItem.artist;
                }
                if (hasYear) {
                    itemTitle += ", " + selectedItem.year;
                }
            } else if (hasArtist) {
                itemTitle += selectedItem.artist;
                if (hasYear) {
                    itemTitle += ", " + selectedItem.year;
                }
            } else if (hasYear) {
                itemTitle += selectedItem.year;
            }
            if (hasAlbum || hasArtist || hasYear) {
                itemTitle += ")";
            }
            if (selectedItem.isRemote()) {
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += selectedItem.uri;
            }
        } else if (selectedItem != null && selectedItem.uri != null && selectedItem.uri.length() > 0) {
            itemTitle = selectedItem.uri;
        }
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only its text changes.
            if (toast == null) {
                // The duration doesn't matter after the toast is created.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives until the
     * view is found.
     */
    private void setTrackTitle(String title) {
        // Cache the latest value
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in their own private file, apart from the activity preferences
        // used by savePosition.
        return getSharedPreferences("com.mivorio.dev905094.app1036756.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's or the service's.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name not matching a constant makes valueOf throw; the playlist and service
            // fallbacks are reached only when no preferences object is returned.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            // First try the playlist...
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, falling back to the playlist's or the service's.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup as getRepeatMode with SEQUENTIAL as default.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            // First try the playlist...
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist() {
        // See if the service is running with this playlist
        return (audioService != null) && (playlist != null) && (playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean cachedFileExists(String path) {
        // The stored path is mapped through the cache service to a real file; false when the cache
        // is not bound or the path is empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list; a service holding no list simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist(); // The playlist used by the service
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service list differs from the screen's list it must still be the same
                // playlist, or the service keeps its own list and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item;
                    // otherwise the item is searched in the new list, then by uri. Example:
                    // service index 3 holds X while Y plays, and Y sits at 5 in the new list, so 5
                    // becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for the current track in the new list
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                // Fall back to matching by uri
                                currentIndex = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list also takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void updateUi() {
        // The seek bar is looked up on every call since onStop clears it; without one nothing else
        // here runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // Playing this playlist
                seekBar.setEnabled(true);
                // Sync player state with UI
                if (audioService.isPrepared()) {
                    // Duration becomes the seek bar maximum, so positions and seeks share the
                    // service's units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it shows nothing yet or the no_track text,
                    // keeping error messages visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call; user drags seek the service only while it
                // still plays this list, but the time label follows either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                // Reset the player UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyColors(int defaultColor) {
        // Use theme colors if no custom tint color is defined
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultTint = defaultColor;
        }

        // activeTint starts equal to defaultTint and becomes the theme's secondary icon color when
        // a toolbar theme exists.
        activeTint = defaultTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    defaultTint);
        }

        // Play, pause, previous, next and the time labels use defaultTint; the mode indicators
        // start with activeTint.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    void stopBlink() {
        if (blinker != null) {
            // The blinker is stopped only once the label is known, and the label is forced visible
            // because a blink may have left it hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible; refreshList
            // scrolls back to it.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            // getPreferences uses this activity's own file, separate from getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Writing system settings needs the special permission from API 23 on; older versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // No permission required before Marshmallow
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService after
     * checking mounted external storage, a valid non-live item and, for ringtones, phone hardware.
     */
    private void setAsType(final int trackIndex, int ringtoneType) {
        // Check to see if the SD card is mounted
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(Audio596935.this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The index comes from the context menu, so the clicked track is used, not the playing
        // one.
        if (playlist != null) {
            // Ringtones can only be selected for the track clicked for context,
            // not the current one
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(Audio596935.this, getString(
                            R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio596935.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service gets the item, the playlist folder and the type; its outcome arrives
                // as broadcasts to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Audio596935.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio596935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        int resId;
        // Only the three ringtone types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Selects the track and asks the service to play it.
     *
     * @param trackIndex The track to start playing
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            // Sync the audio service with the list we're playing
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next setTrackTitle finds the title view again.
            titleView = null;

            // Bind to the service if it's not bound yet
            if (!serviceBound) {
                // If the service is not bound yet the same intent is used to bind, and updateUi
                // waits for onServiceConnected.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null url or one equal to lastBad7Html.
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Called when a fetch ends; the dialog work is posted to the handler so it runs on the UI
     * thread.
     */
    void showTrackInfo(AudioItem item, TaskResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_ARTWORK);
                    // An empty result shows only the item title and leaves the stream section
                    // empty so it stays hidden.
                    if (result == null || result == TaskResult.empty()) {
                        // Don't show empty things
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // For example, title "Radio" with stream title "Live Set" becomes "Radio",
                        // two line separators, then "Live Set". A zero online value selects the offline
                        // text.
                        trackInfoTitle = (result.getStreamTitle().length() > 0) ? item.title + nl + nl + result.getStreamTitle() : item.title;
                        trackInfoShoutcast = getString(result.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so their sections stay hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the ringtone right away if storage may be written, otherwise asks for the permission.
     */
    private void requestWriteAndSet(final int type, int trackIndex) {

        // The pair is stored first so the permission result or the rationale dialog can continue
        // with it.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial the user is asked again with an explanation; OK requests the
            // permission and any other outcome clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission to write files was requested previously, but denied
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio596935.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Already have permission
        switch (type) {
            case 1:
                setAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestSettingsAndSet(final int type, int trackIndex) {

        // The pair survives the trip to the settings screen and is used again in onActivityResult
        // with code 50.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package.
                        intent.setData(Uri.parse("package:com.mivorio.dev905094.app1036756"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void loadPlaylist(long maxCacheAge) {
        // Asks the manager to load the saved playlist file with the given maximum age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.action.LOAD",
                null, this, Audio596935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME",
                "Audio596935_playlist.json");
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);

        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596935_PlaylistManager.class);

        // The locally built, still empty list is handed to the manager before the intent is sent.
        // The manager expands its current list, keeping that list's id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio596935/playlist_1036756_905094_596935";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The resource ids and file name go in the intent; SAVE_AFTER_EXPANDING asks the manager
        // to store the result, and the refresh progress runs until PLAYLIST_EXPANDED or ERROR
        // arrives.
        Playlist expansion = expander.build();
        // Make it the manager's current list
        Audio596935_PlaylistManager.setCurrentPlaylist(expansion);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596935_track_files);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596935_track_titles);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596935_track_descriptions);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596935_track_types);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME",
                "Audio596935_playlist.json");
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Shows the playlist in the list and starts any pending auto play.
     */
    private void refreshList() {
        // Shows the list, restores the saved scroll position and plays any requested track once
        // the service is known.
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as click and long-click listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio596935);
            adapter.setCache(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePosition.
            int savePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savePosition);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on another list;
                // for example autoPlayTrack 2 with the service paused on this list plays nothing
                // and just clears autoPlayTrack.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without a pending request pendingRefresh stays untouched.
                return;
            }
            pendingRefresh = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev905094.app1036756.Audio596935.PlaylistManager.action.SAVE",
                null, this, Audio596935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME",
                "Audio596935_playlist.json");
        // The manager saves its current list, so this list is set there before the SAVE is sent.
        Audio596935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshMenu() {
        // The progress is shown through the refresh item's action view; before the menu exists the
        // flag stores the request for onCreateOptionsMenu.
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Show it once the menu has been created
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared so a later onCreateOptionsMenu does not show the progress again.
        startProgressWhenReady = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog from the trackInfo fields; each of the five sections is shown
            // only when its text is non-empty, and the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_TRACK_ARTWORK) {
            // Preparing the progress dialog starts the fetch for pendingItem, and each path
            // records the task in metadataTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata only when the uri differs from lastBad7Html. A
                // uri equal to it gets the info dialog without metadata.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // ItemFetchListener gets the item so the stream result can be paired with
                        // it when shown.
                        StreamInfoTask streamTask = new StreamInfoTask(new ItemFetchListener(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Show track info without stream metadata
                    showTrackInfo(item, TaskResult.empty());
                    return;
                }

                // Use the tag info embedded in the file
                pendingItem = item;

                // The same callback serves both the asset and the cached-file loaders.
                TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);

                if (item.isAsset()) {
                    ArtworkLoadTask loadTask = new ArtworkLoadTask(callback);
                    metadataTask = loadTask;
                    try {
                        // Get the file from the apk assets
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
                        // null folder leaves "a.mp3".
                        String absoluteFileName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(absoluteFileName)});
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and posts a runnable for the item
                        // instead of the info dialog.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoResetRunnable(this, item));
                        }
                        return;
                    }
                }
                // Get metadata from the cached file
                CacheTask cacheTask = new CacheTask(callback);
                metadataTask = cacheTask;
                // Non-asset items read their tags from the cached copy named by their uri.
                cacheTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item means nothing to fetch, so the progress dialog is closed with a toast.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }
}
