/*
 * Shows a playlist of audio tracks in a RecyclerView with music controls. Playback is driven
 * through a bound AudioService, and downloaded copies are tracked through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded or
 * expanded by Audio596932_PlaylistManager, whose answers arrive as local broadcasts. Each answer
 * replaces currentPlaylist and is reconciled with the playlist the service holds, so the rows and
 * playback agree on one current track. Both service connections and three local receivers are
 * opened in onStart and closed in onStop, and the receiver for service broadcasts keeps the seek
 * bar, times, title and play or pause buttons in step with the player. Shuffle and repeat modes
 * live in shared preferences and are read back whenever a control, menu or playlist needs them,
 * while the context menu sets sounds behind permission checks, shares tracks, fetches track info
 * through dialogs 2 and 3 and manages cache downloads.
 */
package com.mivorio.dev905094.app1036756;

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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio596932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {
    /**
     * One ParentChecker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, and the null test in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Resolved through AppIdentity in onCreate and used for the "listening to" share text when a
     * track yields no text of its own.
     */
    int appNameRes;
    /**
     * Last real toolbar swatch colour, painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The trackInfo* strings hold the content of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog copies them into the views, and they travel through the saved instance
     * state so the dialog can be refilled after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A set-as-sound request waiting for a permission answer: the menu type (1 ringtone, 2
     * notification, 3 alarm) and the playlist position. Both go back to -1 once the request runs,
     * is refused or is cancelled.
     */
    private int pendingRequestCode;
    private int pendingIndex;
    /**
     * Item whose track info is being looked up. While it is non-null, preparing dialog 3 starts a
     * lookup for it, and it is saved as a parcelable so a lookup cut short by a restart is started
     * again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TaskHost trackInfoTask;
    /**
     * Playlist shown in the list. After the service connection adopts the service's matching
     * playlist, both sides refer to one object, so an index change made by either is seen by the
     * other.
     */
    private Playlist currentPlaylist;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another toast.
     */
    private Toast toast;
    /**
     * These views are looked up lazily on first use. onStop clears seekBar and trackTitleView, and
     * playTrack clears trackTitleView, so they are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is compared with R.string.no_track to decide whether a
     * new title may overwrite it, and it is saved in the instance state.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints set by applyColors: normalIconColor for the transport buttons and labels,
     * activeIconColor for the shuffle and repeat indicators in their highlighted state.
     */
    private int normalIconColor;
    private int activeIconColor;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding is
     * true from a bindService call until onStop. onStart binds only when both are false, so a bind
     * already in flight is not repeated.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection audioServiceConnection;
    private AudioService audioService;
    /**
     * Feature switches for the context menu entries and the share action bar item; all of them
     * start true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Set when the cache service connects; audioCacheService is what the adapter, the context menu
     * and CacheSyncTask work through.
     */
    private boolean cacheBound;
    private ServiceConnection audioCacheConnection;
    private AudioCacheApi audioCacheApi;
    private AudioCacheService audioCacheService;
    /**
     * Whether the options menu keeps its refresh item, which follows playlistExpandable; saved in
     * the instance state.
     */
    private boolean actionNeedsRefresh;
    /**
     * Set when the refresh progress is requested before the menu item exists, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshPending;
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility phase of the current time label while it blinks.
     */
    private boolean blinkOn;
    private final Handler handler;
    private BlinkRunner blinkRunner;
    /**
     * Inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2, read from the live view on save and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    private Runnable progressUpdater;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel listener clear it,
     * and onPrepareDialog refills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * A uri compared by isNotLastBad: a live item whose uri equals it is shown without querying
     * the stream. It is volatile and kept in the saved instance state.
     */
    volatile String lastBad7Html;
    /**
     * Whether the resource playlist goes through the playlist manager; it decides whether onStop
     * saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 to start once the playlist and the service are both
     * present; autoPlayTrack asks the same for one index and takes priority.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation;
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item of the options menu, or null while the menu does not exist or has no
     * refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * appNameRes, pendingRequestCode, pendingIndex, rotation and autoPlayTrack use -1 for "none".
     * The handler is created here, on the thread that builds the activity, and showTrackInfo posts
     * to it.
     */
    public Audio596932() {
        appNameRes = -1;
        pendingRequestCode = -1;
        pendingIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both tints start from one fixed value and are replaced when applyColors runs at the end
        // of onCreate.
        normalIconColor = -536870913;
        activeIconColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkOn = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Binding callback for AudioService. On connect the controls are rebuilt from the service,
        // and the blinking paused time resumes if this playlist is paused. Then the playlists are
        // reconciled. A service with no playlist, or an empty one, receives this activity's
        // playlist with autoplay off. A service already holding an isSamePlaylist playlist keeps its
        // instance, and the activity and adapter adopt it, so both sides share one object and one
        // current index.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder hands the service over through serviceRef. If get() yields null, the
                // null checks on audioService below leave the screen in its idle state.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The controls are rebuilt before the playlists are reconciled, so at this point
                // they reflect whether the service already plays a playlist that isSamePlaylist
                // this one.
                refreshPlayerUi();
                if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused) && (blinkRunner != null)) {
                    blinkRunner.start();
                }
                if ((currentPlaylist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A requested index wins over the plain autoplay flag. Example: launched with
                    // AutoPlayTrack 3, the first connection plays index 3 and sets autoPlayTrack
                    // back to -1, so a later reconnect does not play it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators follow the stored preferences, not the modes reported by the
                // service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        // Binding callback for the cache service. On connect it tells the service which cache
        // files to use, shows its records in the rows and starts the cache sync.
        audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Audio596932_cache.dat");
                // The adapter may not exist yet when the playlist arrives later by broadcast;
                // refreshList hands the cache service to an adapter it creates afterwards.
                if(recyclerView != null && recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
                }
                // A fresh task is made on every connection because an AsyncTask can be executed
                // once. owner must be set before execute, as doInBackground reads all of its state
                // through it; onStop cancels the task.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio596932.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag and audioCacheApi are reset here; audioCacheService keeps its
                // reference.
                cacheBound = false;
                audioCacheApi = null;
            }
        };
        // Each run flips the label: with blinkOn false it hides the label and sets blinkOn true,
        // and the next run shows it again. BlinkRunner sets the timing; start is called on pause
        // and stop through resetBlink.
        blinkRunner = new BlinkRunner(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = (!blinkOn);
                }
            }
        });
        // Repeats every 1000 ms while the service reports playing and stops rescheduling itself as
        // soon as it does not; refreshPlayerUi starts it.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if ((audioService != null) && (seekBar != null)) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. SeekBar clamps the -1 progress to 0,
                    // and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one track. Title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)", with only the parts present listed. A remote item gets its url appended after
     * a space. Without a title the url alone is used. The result is formatted into
     * R.string.listening_to; with neither a title nor a url it is empty.
     */
    private String buildListeningText(AudioItem item) {
        String str = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            // A part counts only when it is non-null and non-empty.
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            str = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                StringBuilder builder = new StringBuilder().append(str).append(" (");
                if (hasArtist)
                    builder.append(item.artist);
                if (hasAlbum) {
                    // Commas go only between parts that are present: no artist, album "Live" and
                    // year "1999" give "Song (Live, 1999)".
                    if (hasArtist)
                        builder.append(", ");
                    builder.append(item.album);
                }
                if (hasYear) {
                    if ((hasArtist) || (hasAlbum))
                        builder.append(", ");
                    builder.append(item.year);
                }
                str = builder.append(")").toString();
            }
            if (item.isRemote()) {
                str = (str.length() > 0 ? str + " " : str) + item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            str = item.uri;
        }
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * Runs a set-as-sound request once storage write permission is held. The type and index are
     * stored first, because the rationale dialog and onRequestPermissionsResult finish the request
     * later without them being passed along. If the user has refused before, a confirmation dialog
     * explains the need first; otherwise the system request is made at once.
     */
    private void setWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int i) {
                        // Any other button drops the pending request.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, so the answer lands
                                // in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio596932.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(text, yesListener, cancelListener);
                return;
            }
            // Request code equals type (1, 2 or 3), which onRequestPermissionsResult maps back to
            // a sound.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName and
        // SetRingtoneService take. Any other type sets nothing but still clears the pending
        // request.
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Asks Audio596932_PlaylistManager to load the saved playlist file, accepting it only up to
     * maxAgeMillis old. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the resource playlist in the second case. The
     * 86400000 passed from onCreate and onRestart is 24 × 60 × 60 × 1000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.action.LOAD", null, this, Audio596932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME", "Audio596932_playlist.json");
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion point of a track info lookup. The task fields are cleared at once, and the dialog
     * work is posted to the handler so it runs on the thread that created the activity. It fills
     * the trackInfo* fields and swaps the progress dialog (3) for the info dialog (2).
     */
    void showTrackInfo(final AudioItem item, final TaskResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 rather than just hiding it, so the next
                    // showDialog(3) runs onCreateDialog and onPrepareDialog afresh and starts a
                    // new lookup.
                    removeDialog(3);
                    String shoutcast;
                    // A result identical to TaskResult.empty() is treated like no result: only the
                    // item title is shown and the listener section stays empty.
                    if (result != null && result != TaskResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With item title "Radio" and stream title "Song", the title becomes
                        // "Radio", two line separators, then "Song"; an empty stream title leaves
                        // just "Radio".
                        trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
                        // online 0 shows offline; any other value shows online.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so dialog 2 hides those rows for every
                    // lookup that ends here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a dialog rebuilt from saved
                    // state reuses an offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once and refilled by onPrepareDialog from these fields
                    // on each showDialog.
                    showDialog(2);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode draw the shuffle icon in activeIconColor; SHUFFLE keeps the
     * current drawable and tints it with normalIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the playlist the service holds, redraws
     * the rows and the indicator, and stores the mode under PLAYLIST_MODE, where getShuffleMode
     * reads it. A null or empty message, as from the options menu, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist playlist;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the object just shuffled above, or a list already in the
                // same order as currentPlaylist, it is not shuffled a second time, so the rows and
                // the playback order stay alike.
                boolean different = true;
                if (currentPlaylist != null) {
                    different = !playlist.hasSameOrder(currentPlaylist);
                }
                if (different) {
                    playlist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in activeIconColor; ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in normalIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the playlist, redraws the indicator, and stores it
     * under REPEAT_MODE, which getRepeatMode reads back first. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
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

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this screen's playlist, so while another playlist plays this screen keeps
     * showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null url, so a live item without a uri goes straight to showTrackInfo with an
     * empty result.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings permission, which is granted
     * on a system settings page rather than in a runtime dialog. After confirmation that page
     * opens for this package with request code 50, and onActivityResult picks up the stored type
     * and index. Declining or cancelling clears them.
     */
    private void setWithWriteSettings(int type, int index) {
        pendingRequestCode = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev905094.app1036756"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, yesListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. Callers assign it to
     * currentPlaylist first, so the matches test below compares the service's playlist with this
     * same object. If the service plays a different playlist that isSamePlaylist this one, its current
     * track is carried over so the place in the list is kept. If the service plays an unrelated
     * playlist, the method returns and leaves it alone. A null service playlist skips straight to
     * the handover.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it points at the item the
                    // service reports as current; otherwise that item is searched in the new
                    // playlist, first as an item and then by uri. Example: the service reports
                    // item X, and X sits at position 2 of the new list, so position 2 becomes
                    // current.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioCurrent = audioService.getCurrentItem();
                        if (audioCurrent != null) {
                            currentTrack = playlist.indexOf(audioCurrent);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOf(audioCurrent.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which fails isValidIndex, so the new
                    // playlist keeps its own index.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when the playlists match, so the rows can show
                // playing or paused.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use with empty text and
     * given the message before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the music controls. -1 means no colour was given: the tint then comes from the toolbar
     * theme, and without a toolbar theme attribute normalIconColor keeps its previous value.
     * activeIconColor starts as a copy of normalIconColor and becomes the theme's secondary icon
     * colour when a toolbar theme exists. Called with -1 from onCreate and with the accent swatch
     * from onToolbarSwatchReady.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                normalIconColor = color;
            }
        } else {
            normalIconColor = color;
        }
        activeIconColor = normalIconColor;
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            activeIconColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), normalIconColor);
        }
        // Transport buttons, title and time labels get normalIconColor; both indicators get
        // activeIconColor until updateShuffleIndicator or updateRepeatIndicator recolours them.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(normalIconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalIconColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalIconColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and telephony when a ringtone is asked for; the first failing check shows a long toast. When
     * all pass, SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back through its RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // getSoundTypeName throws for types other than 1, 2 and 4, so callers must
                        // already have converted the menu type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Moves the playlist's current index first, then looks the item up through the adapter.
     * Nothing plays unless the adapter has an item at that index and the service reference is
     * present. The playlist is handed to the service, and the play action carries the index in
     * TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing trackTitleView makes refreshPlayerUi take the service's now playing text
            // even when a title is already on screen.
            trackTitleView = null;
            // With the service reference present but the connection dropped, the same play intent
            // is used to bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * RecyclerView reports -1 for a row no longer in the adapter, so negative positions are
     * ignored.
     */
    @Override
    public final void onTrackClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group id and the track position as item id, the layout
     * onContextItemSelected decodes. The ringtone entry also needs telephony, and an item that
     * resolves to null still gets the set-as and share entries under a generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(adapterPosition)) {
            AudioItem item = currentPlaylist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the sound in error toasts. 3 is not a sound type here: setWithPermission and
     * onRequestPermissionsResult turn the alarm request 3 into 4 first.
     */
    private String getSoundTypeName(int type) {
        String str;
        switch (type) {
            case 1:
                str = getString(R.string.ringtone);
                break;
            case 2:
                str = getString(R.string.notification_sound);
                break;
            case 4:
                str = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it afterwards. The template playlist is handed over through the manager's static setCurrentPlaylist
     * before the intent is sent. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596932_PlaylistManager.class);
        // The template carries the resource path and the stored shuffle and repeat modes, so the
        // expanded playlist starts with them.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio596932/playlist_1036756_905094_596932";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio596932_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596932_track_files);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596932_track_titles);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596932_track_descriptions);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596932_track_types);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME", "Audio596932_playlist.json");
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // collapses it.
        updateRefreshIcon();
    }

    /**
     * Stores the first fully visible row, 0 when none is, in the activity's own preferences
     * (getPreferences, not getPrefs), where refreshList reads "listIndex" to scroll back. It also
     * records the player state and current track. Runs from onPause and before a refresh rebuilds
     * the list.
     */
    void savePlaylistIndex() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through Audio596932_PlaylistManager.setCurrentPlaylist, not the intent,
     * so it has to be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.action.SAVE", null, this, Audio596932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.FILENAME", "Audio596932_playlist.json");
        Audio596932_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Puts currentPlaylist into the list: the first call creates the adapter with the cache
     * service, later calls swap the playlist into the existing adapter. It then scrolls to the
     * saved row and handles a pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio596932);
            adapter.setCache(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // With the service not yet connected both autoplay flags stay set, and onServiceConnected
        // consumes them.
        if ((this.currentPlaylist != null) && (this.audioService != null)) {
            // Autoplay does not interrupt playback: it starts only when the service is stopped, or
            // paused on a different playlist. autoPlayTrack is cleared either way. Example:
            // AutoPlayTrack 2 while the service is stopped plays index 2; while the service plays
            // something, nothing changes.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
                    this.playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
                    this.playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev905094.app1036756.AudioActivity", Audio596932.MODE_PRIVATE);
    }

    /**
     * getString returns the OFF default for a missing key, so the playlist and service fallbacks
     * are reached only when no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Uses isSamePlaylist, so an equal playlist held as a different object by the service counts;
     * false while the service is not connected or there is no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && currentPlaylist != null) {
            result = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23; on older systems write-settings is granted at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * "phone" is the telephony service name. A missing manager counts as a phone; only
     * PHONE_TYPE_NONE reports no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService("phone");
        return (manager == null ||  manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows its progress indicator. Without the item the
     * request is kept in refreshPending, which onCreateOptionsMenu and the saved state carry
     * forward.
     */
    private void updateRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    /**
     * refreshPending is cleared as well, so a menu created later does not restart the progress.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Rebuilds the controls from the service. While the service plays this playlist the seek bar
     * is enabled; once the track is prepared it gets the duration as max and the position as
     * progress, the title is filled only when empty or reading no_track, and the per-second
     * updater starts if audio is playing. Otherwise everything returns to the idle state and the
     * rows are redrawn.
     */
    private void refreshPlayerUi() {
        int value;
        // Looked up on every call, since onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    value = this.audioService.getDuration();
                    this.seekBar.setMax(value);
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    value = this.audioService.getCurrentPosition();
                    if (value != -1) {
                        this.seekBar.setProgress(value);
                        this.setCurrentTime(TimeFormatter.format(value));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    value = this.audioService.getDuration();
                    this.setTotalTime(value != -1 ? TimeFormatter.format(value) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is attached on each call. A user drag seeks only while the service
                // still plays this playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                // A label left hidden by the blink is made visible again here.
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the label visible, since the blink may have stopped in its hidden
     * phase. Does nothing until the label has been looked up.
     */
    void resetBlink() {
        if ((blinkRunner != null) && (currentTimeView != null)) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596932_activity_title);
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

    /**
     * parentChecker decides, for the "material" key, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings page opened by setWithWriteSettings. If the
     * permission is now held and a request is pending, it continues in setWithPermission, which
     * may still ask for storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingIndex != -1)) {
                    setWithPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click dispatch for the music controls, keyed by view id.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if(view == null) {
            return;
        }
        int resId = view.getId();
        if(resId == R.id.play) {
            if(this.audioService != null) {
                // Play hands the current playlist over first, so the service plays what the list
                // shows, starting at its current index, or 0 without a playlist. With no service
                // reference the click does nothing.
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX",
                        (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(resId == R.id.pause) {
            if(this.audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if(resId == R.id.stop) {
            if(this.audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if(resId == R.id.prev) {
            // When the service is not playing this playlist, previous and next only move the
            // list's current index and redraw the rows; nothing starts playing.
            if(this.isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if(this.currentPlaylist != null) {
                this.currentPlaylist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(resId == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if(this.currentPlaylist != null) {
                this.currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(resId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist's, so it agrees with the
            // indicator.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if(resId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            switch(mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The context menu carries the track position as the item id and the action as the group id.
     * Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share, as added in
     * onCreateTrackContextMenu. An item id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The lookup itself starts in onPrepareDialog(3), which reads gettingTrackInfoItem, so the
        // field must be set before showDialog.
        if(groupId == 6) {
            if(currentPlaylist != null) {
                AudioItem selectedItem = currentPlaylist.getItem(position);
                if(selectedItem != null) {
                    selectedItem.type.isLive();
                    gettingTrackInfoItem = selectedItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need write-settings permission: with it the request goes straight to
        // the storage check, without it through the settings page. A switched-off feature still
        // consumes the selection.
        switch(groupId) {
            case 1:
                if(ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setWithPermission(1, position);
                    } else {
                        this.setWithWriteSettings(1, position);
                    }
                }
                return true;
            case 2:
                if(notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setWithPermission(2, position);
                    } else {
                        this.setWithWriteSettings(2, position);
                    }
                }
                return true;
            case 3:
                if(alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setWithPermission(3, position);
                    } else {
                        this.setWithWriteSettings(3, position);
                    }
                }
                return true;
            case 4:
                // The share text comes from buildListeningText and falls back to "listening to"
                // with the app name when the track yields no text.
                if(shareEnabled) {
                    Intent shareIntent = null;
                    if(currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if(selectedItem != null) {
                            String shareMsg = this.buildListeningText(selectedItem);
                            if(shareMsg.length() == 0) {
                                shareMsg = this.getString(R.string.listening_to,
                                        AppIdentity.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Group 11 downloads a track and plays it afterwards. A PLAY intent for this track and
            // playlist is wrapped in a PendingIntent and handed to the cache service, directly
            // when bound or as AUTOPLAY_INTENT with AUTOPLAY true in a DOWNLOAD intent. A second
            // PendingIntent reloads the saved playlist file. Live or non-downloadable items are
            // left alone.
            case 11: {
                if(currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    int requestCode;
                    if((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLive())) {
                        // Each PendingIntent gets a new request code from IdGenerator; intents
                        // that differ only in extras would otherwise match an existing
                        // PendingIntent and reuse its extras.
                        requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        final String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev905094.app1036756.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_MANAGER_PREFIX", Audio596932_PlaylistManager.getActionPrefix());
                        if((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio596932_PlaylistManager.createLoadIntent(this, "Audio596932_playlist.json");
                        playIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pendingIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return true;
            }
            // Group 12 downloads without playing, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if(currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLive())) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Group 13 cancels a download and does nothing without the bound cache service.
            case 13: {
                if((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if(selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 play the row, as a click on it does.
            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service plays; for any other row the selection is consumed and nothing
            // happens.
            case 16:
                if((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(position))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 17:
                if((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(position))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;
            // Group 18 rewinds. The current track of the playing list seeks to 0 and has its
            // stored progress reset; any other row only has its stored progress reset, which needs
            // the cache service. The rows are redrawn after either change.
            case 18:
                if((audioService != null) && (currentPlaylist != null)) {
                    boolean updated = false;
                    if((currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(position))) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUriAt(position), 0);
                        }
                        updated = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUriAt(position), 0);
                        updated = true;
                    }

                    if(updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file, through the bound cache service or a DELETE
            // intent.
            case 19: {
                if(currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if(selectedItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen, restores dialog and title state, and starts getting the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub musicControlsStub;
        boolean showing;
        Intent intent;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596932_activity_title);
        // The music controls come from a ViewStub inflated before the buttons are looked up, since
        // they live in that layout. With NO_ID as inflated id the inflated root keeps its own id.
        musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appNameRes as not yet set.
        if(appNameRes == -1) {
            appNameRes = AppIdentity.getAppNameRes(this);
        }
        // A restore brings back the dialog state, the title and the refresh flags. showing also
        // becomes true when a lookup was pending, which makes the load below accept no cached age.
        if(savedInstanceState != null) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null) {
                showing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            actionNeedsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showing = false;
        }

        intent = this.getIntent();
        if(intent != null) {
            // -1 when the launching intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // There are three start paths. With the manager idle and an expandable playlist, the
        // saved file is loaded and the result arrives as a broadcast. With the manager idle and
        // nothing to expand, the playlist is built from the resource arrays right here. When the
        // manager is already loading or expanding, its result arrives as a broadcast, so only the
        // flags are recomputed, and only on a fresh start.
        if(!Audio596932_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596932_track_types, R.array.Audio596932_track_files);
            if(playlistExpandable) {
                actionNeedsRefresh = true;
                // With no track info dialog involved the saved file may be up to one day old
                // (86400000 ms); otherwise 0 is passed to the manager.
                long maxAge = !showingTrackInfo && !showing ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expanding is built from the four resource arrays and
                // shown at once; autoplay then waits for the service connection.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio596932/playlist_1036756_905094_596932";
                builder = builder.fromResources(this, R.array.Audio596932_track_files, R.array.Audio596932_track_titles,
                        R.array.Audio596932_track_descriptions, R.array.Audio596932_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                currentPlaylist = builder.build();
                this.refreshList();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596932_track_types, R.array.Audio596932_track_files);
                actionNeedsRefresh = playlistExpandable;
            }

            if(Audio596932_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the lookup progress; their content is set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                     }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the running lookup and removes the dialog, so the next lookup
                // builds a new one; without a task the cancel only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is put on the action bar with its icon, or removed when showShareAction is
     * off. The refresh item stays only when actionNeedsRefresh is set, and a progress requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(actionNeedsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                updateRefreshIcon();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels a lookup in progress and stops the blink. The service reference is dropped here,
     * while unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        if (blinkRunner != null) blinkRunner.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu dispatch. Items acted on here return true; unknown items, and shuffle or repeat
     * items, continue to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        String title;
        // Non-zero handledHere returns true, and 0 passes the item to the superclass.
        int handledHere = 1;
        boolean handled = true;
        int itemId = item.getItemId();
        if(itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if(itemId == R.id.refresh) {
            savePlaylistIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if(itemId == R.id.share) {
            String shareMsg = "";
            // Share prefers the service's now playing text while a track is prepared, appending
            // the uri of a remote item: text "Song" and uri U give "listening to" formatted with
            // "Song", then a space and U. Without a prepared track the playlist's current item
            // goes through buildListeningText.
            if(!((audioService == null) || (!audioService.isPrepared()))) {
                title = audioService.getNowPlayingText();
                if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareMsg = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null) {
                    if(currentItem.isRemote()) {
                        if(shareMsg.length() > 0) {
                            shareMsg = shareMsg + " ";
                        }

                        shareMsg = shareMsg + currentItem.uri;
                    }
                }
            }
            else if((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                AudioItem shareItem = currentPlaylist.getCurrentItem();
                shareMsg = buildListeningText(shareItem);
            }

            if(shareMsg.length() == 0) {
                shareMsg = this.getString(R.string.listening_to, AppIdentity.getAppName(this, appNameRes));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
            startActivity(shareIntent);
        } else if(itemId == R.id.shuffle_mode_on) {
            // Shuffle and repeat items act here and then still go to the superclass; the repeat
            // items act only when there is a playlist.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handledHere = 0;
        } else if(itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handledHere = 0;
        } else if(itemId == R.id.repeat_mode_off) {
            if(currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
            } else {
                handledHere = 0;
            }
        } else if(itemId == R.id.repeat_mode_single) {
            if(currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
            } else {
                handledHere = 0;
            }
        } else if(itemId == R.id.repeat_mode_all) {
            if(currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
            } else {
                handledHere = 0;
            }
        } else if(itemId == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            handledHere = 0;
        }

        if(handledHere != 0) {
            return handled;
        }

        // For items passed on, the superclass result decides the return value.
        return (super.onOptionsItemSelected(item)) ? handled : false;
    }

    /**
     * The visible row is saved on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistIndex();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section has a heading, a divider line and a text view, shown together when
        // its field has text and hidden together otherwise.
        if(id == 2) {
            if((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView;
                TextView artistTextView;
                TextView albumTextView;
                TextView yearTextView;
                TextView shoutcastTextView;
                TextView descriptionTextView;

                titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // An empty title shows R.string.track_has_no_title.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 is the progress dialog shown while track info is fetched. onPrepareDialog
            // runs each time it is shown, so every showDialog(3) starts a new lookup for
            // gettingTrackInfoItem. Live streams are queried with StreamInfoTask, assets are read through
            // an AssetFileDescriptor, and other tracks go through CacheTask.
            if(gettingTrackInfoItem != null) {
                AudioItem item = gettingTrackInfoItem;
                if(item.type.isLive()) {
                    if(this.isNotLastBad(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoFetchCallback callback = new TrackInfoFetchCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        // A live item that fails isNotLastBad is shown straight away with an empty
                        // result, without querying the stream.
                        showTrackInfo(item, TaskResult.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackInfoLocalCallback callback = new TrackInfoLocalCallback(this, item);
                    if(item.isAsset()) {
                        ArtworkLoadTask task = new ArtworkLoadTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder: folder "sounds" and
                            // uri "a.mp3" open "sounds/a.mp3".
                            String folder = currentPlaylist.folder;
                            if((folder != null) && (!"".equals(folder))) {
                                StringBuilder builder = new StringBuilder();
                                path = builder.append(folder).append("/").append(path).toString();
                            }

                            AssetManager assets = getAssets();
                            AssetFileDescriptor afd = assets.openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch(IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // TrackInfoFailureRunnable is posted to report it.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoFailureRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Tracks that are neither live nor assets are read by CacheTask from their
                        // uri.
                        CacheTask task = new CacheTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if(this.handler != null) {
                // With no item to look up, such as after a restore where nothing was pending, a
                // runnable closing the dialog with a toast is posted instead.
                this.handler.post(new NoTrackInfoItemRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu item matching the stored shuffle and repeat modes, so the menu agrees
     * with the indicators; a repeat mode other than ONE_TRACK or ALL_TRACKS checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if(subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type stored by setWithPermission; the index comes from pendingIndex
     * because the result carries none. The pending request is cleared whether the permission was
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Reloads an expandable playlist on return, since manager broadcasts sent while the receivers
     * were unregistered in onStop were not received. EXPANDED status expands again, SAVED loads
     * the file if under one day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus plistStatus = Audio596932_PlaylistManager.getStatus(this);
            if(plistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(plistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is taken from the live dialog so
     * the description reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", actionNeedsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a connection exists or is pending, binds the cache service,
     * registers the three local receivers, and rebuilds the controls; the full state arrives when
     * onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev905094.app1036756.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action carries
            // PLAYER_TYPE 0.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent("com.mivorio.dev905094.app1036756.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev905094.app1036756.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This runs before the connection completes, so the controls show the idle state until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services
     * and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out on the way out, unless the manager is already
        // saving or expanding.
        if((playlistExpandable) && (!Audio596932_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service it works through is unbound.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(audioCacheConnection);

        // Unbinding while a bind is still pending cancels that bind too, so both flags reset.
        if(serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no swatch: the controls background is left as is and applyColors derives the tints
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int accentSwatchRgb) {
        if(toolbarSwatchRgb != -1) {
            toolbarColor = toolbarSwatchRgb;
            LinearLayout menuLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(menuLayout != null) {
                menuLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accentSwatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns service broadcasts into control updates. Broadcasts are ignored while the service
     * plays another playlist, so one screen does not show another's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if(!Audio596932.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev905094.app1036756.broadcast.STATE_CHANGED".equals(action)) {
                String state = receivedIntent.getStringExtra("com.mivorio.dev905094.app1036756.extra.STATE");
                receivedIntent.getIntExtra("com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch(AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing:
                        if(Audio596932.this.audioService != null) {
                            Audio596932.this.setTrackTitle(Audio596932.this.audioService.getNowPlayingText());
                        }

                        Audio596932.this.updatePlayPauseButtons(true);
                        Audio596932.this.resetBlink();
                        if(Audio596932.this.seekBar != null) {
                            Audio596932.this.seekBar.setProgress(0);
                        }

                        Audio596932.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and blanks the title, unless it already reads
                    // no_track.
                    case Stopped:
                        if(Audio596932.this.seekBar == null) {
                            Audio596932.this.seekBar = (SeekBar)Audio596932.this.findViewById(R.id.seekbar);
                        }

                        if(Audio596932.this.seekBar != null) {
                            Audio596932.this.seekBar.setProgress(0);
                        }

                        Audio596932.this.setCurrentTime("0:00");
                        Audio596932.this.updatePlayPauseButtons(false);
                        Audio596932.this.resetBlink();
                        if(!((Audio596932.this.statusText == null) || (Audio596932.this.statusText.equals(Audio596932.this.getString(R.string.no_track))))) {
                            Audio596932.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole panel, which also restarts the per-second
                    // progress updater.
                    case Playing:
                        Audio596932.this.refreshPlayerUi();
                        Audio596932.this.updatePlayPauseButtons(true);
                        Audio596932.this.resetBlink();
                        break;
                    // Paused starts the blinking current time, which resetBlink ends on the next
                    // state change.
                    case Paused:
                        Audio596932.this.updatePlayPauseButtons(false);
                        if(Audio596932.this.blinkRunner != null) {
                            Audio596932.this.blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the current track's mark follows the
                // player.
                RecyclerView.Adapter adapter = Audio596932.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev905094.app1036756.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio596932.this.seekBar != null) {
                    int position = receivedIntent.getIntExtra("com.mivorio.dev905094.app1036756.extra.SEEK_POSITION", 0);
                    Audio596932.this.seekBar.setProgress(position);
                    Audio596932.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev905094.app1036756.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = receivedIntent.getStringExtra("com.mivorio.dev905094.app1036756.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped, new text blanks the title
                // unless the title reads no_track.
                if((displayText == null) || (displayText.length() == 0)) {
                    displayText = Audio596932.this.getString(R.string.no_track);
                }
                else if((Audio596932.this.audioService != null) && (Audio596932.this.audioService.getState() == AudioService.State.Stopped) && (Audio596932.this.statusText != null) && (!Audio596932.this.statusText.equals(Audio596932.this.getString(R.string.no_track)))) {
                    displayText = "";
                }
                Audio596932.this.setTrackTitle(displayText);
            } else if("com.mivorio.dev905094.app1036756.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.mivorio.dev905094.app1036756.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the title.
                String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev905094.app1036756.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio596932.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev905094.app1036756.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces
     * currentPlaylist, and a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist manLoaded;
            String status;
            PlaylistStatus playlistStatus;

            String action = intent.getAction();
            // Whether the service may be handed the newly loaded playlist.
            boolean playingCurrent = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(currentPlaylist))));

            if("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot, and the stored modes
                // override whatever modes it carried.
                manLoaded = Audio596932_PlaylistManager.getCurrentPlaylist();
                if(manLoaded != null) {
                    currentPlaylist = manLoaded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager after it is shown.
                    savePlaylist();
                    // playingCurrent was computed against the previous currentPlaylist: true when
                    // the service has no playlist or one that isSamePlaylist the old one, false
                    // while the service is not connected. Only then does the service receive the
                    // new object.
                    if(playingCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused) && (blinkRunner != null)) {
                        blinkRunner.start();
                    }
                }
            } else if("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to rebuilding the playlist from resources.
                expandPlaylist();
            } else if("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, since expandPlaylist asks the
                // manager to save after expanding.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                manLoaded = Audio596932_PlaylistManager.getCurrentPlaylist();
                if(manLoaded != null) {
                    currentPlaylist = manLoaded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playingCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            } else if("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev905094.app1036756.Audio596932.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among the error statuses only ERROR_EXPANDING triggers an action: it stops the
                // refresh progress that expandPlaylist started. valueOf throws for an unknown
                // status name.
                status = intent.getStringExtra("com.mivorio.dev905094.app1036756.PlaylistManager.extra.STATUS");
                if(status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the player is doing. It returns true when any record changed, and
     * onPostExecute then redraws the rows. A new task runs each time the cache service connects.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596932 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            Playlist playlist = owner.currentPlaylist;
            updated = false;
            if(playlist != null && owner.audioCacheService != null) {
                // filesExist stays false when canUseCache returns false, so each cached record is
                // then treated as having no file.
                boolean networkAvailable = NetworkUtils.canUseCache();
                boolean wifiAvailable = NetworkUtils.canAutoDownload(owner);
                if(owner.audioService != null) {
                    final boolean isPlaylistPlaying = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared in
                    // place of the service's current item.
                    final AudioItem audioCurrent = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.currentPlaylist.size();
                    for(int i = 0; (i < playlistSize && !isCancelled()); i++) {
                        AudioItem trackItem = owner.currentPlaylist.getItem(i);
                        if(trackItem == null) {
                            continue;
                        }
                        String trackUrl = trackItem.uri;
                        boolean isCurrentTrack = trackItem.isSameAs(audioCurrent);
                        if(owner.audioCacheService.isAvailable(trackUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                            // A record marked cached whose file is missing is marked uncached.
                            if(cacheItem.cached) {
                                boolean filesExist = false;
                                if(networkAvailable && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    File cacheFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    filesExist = cacheFile.exists();
                                }

                                if(!filesExist) {
                                    owner.audioCacheService.setCached(trackUrl, false);
                                    updated = true;
                                }
                            } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean filesExist = false;
                                if(networkAvailable && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    File cacheFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    filesExist = cacheFile.exists();
                                }
                                if(filesExist) {
                                    owner.audioCacheService.setCached(trackUrl, true);
                                } else {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued tracks start downloading when canAutoDownload allows it,
                            // skipping live and non-downloadable items.
                            if(wifiAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                if(trackItem.isDownloadable() && (!trackItem.type.isLive())) {
                                    owner.audioCacheService.downloadFile(trackItem.uri);
                                }
                            } else if(status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if(!(isPlaylistPlaying && isCurrentTrack)) {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track gets STREAMING or PLAYING while audio plays and PAUSED
                        // while paused; any other player state leaves its record as it is.
                        if(isPlaylistPlaying && isCurrentTrack) {
                            if(owner.audioService.isPlaying()) {
                                if(owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.PLAYING);
                                }

                                updated = true;
                            } else if(owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; a record with its file
                    // present, or with another status, is skipped without counting as an update.
                    int playlistSize = owner.currentPlaylist.size();
                    for(int i = 0; (i < playlistSize && !isCancelled()); i++) {
                        AudioItem trackItem = owner.currentPlaylist.getItem(i);
                        if(trackItem == null) {
                            continue;
                        }

                        String trackUrl = trackItem.uri;
                        if(owner.audioCacheService.isAvailable(trackUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                            if(cacheItem.cached) {
                                boolean filesExist = false;
                                if(networkAvailable && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    File cacheFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    filesExist = cacheFile.exists();
                                }

                                if(filesExist) {
                                    continue;
                                }
                                owner.audioCacheService.setCached(trackUrl, false);
                            } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean filesExist = false;
                                if(networkAvailable && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    File cacheFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    filesExist = cacheFile.exists();
                                }
                                if(filesExist) {
                                    owner.audioCacheService.setCached(trackUrl, true);
                                } else {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            } else if(owner.currentPlaylist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * A cancelled task or a pass with no changes leaves the rows as they are.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean)result;
            if(!isCancelled() && (updated) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
