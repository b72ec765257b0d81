/*
 * Plays tracks through one MediaPlayer that is driven only on the main thread, from intents and
 * from method calls by bound screens. onStartCommand routes each action to handlePlay, pause, stop
 * or skip. handlePlay and the playlist hooks choose an index, play decides between resuming and
 * startTrack, and startTrack builds a fresh player whose prepared, completion and error listeners
 * move the state on. Every state change passes through setState, which copies it into the playlist
 * and broadcasts it, while positionUpdater reposts itself only while Playing and prepared. A PLAY
 * for a playlist not yet held parks its id, index, title and load intent in the pending fields
 * until a matching playlist arrives.
 */
package com.mivorio.dev905094.app1036756;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mivorio.dev905094.app1036756.Playlist.RepeatMode;
import com.mivorio.dev905094.app1036756.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screens hand over with android.media.MediaPlayer: asset tracks from the
 * playlist's folder, downloaded tracks from the cache's file, other remote and live tracks from
 * their URL. The screens bind it (START) and send the actions PLAY (with TRACK_INDEX), PAUSE,
 * STOP, NEXT and PREV. It reports through local broadcasts with category DEFAULT:
 * STATE_CHANGED {STATE, PLAYER_TYPE}, NOW_PLAYING_TEXT_CHANGED {NOW_PLAYING_TEXT},
 * POSITION_CHANGED {SEEK_POSITION} every 500 ms while playing, TRACK_CHANGED and
 * ERROR {ERROR_MESSAGE}.
 *
 * A PLAY sent by a finished download carries PLAYLIST_ID and PLAYLIST_LOAD_INTENT. When the
 * service holds another playlist, or none, it sends the load intent and plays once the
 * playlist manager hands the loaded playlist over through onPlaylistLoaded.
 */
public class AudioService extends Service {

    /**
     * Player states. STATE_CHANGED carries the name of one of these.
     */
    public enum State {
        Playing, Preparing, Stopped, Paused
    }

    private static final String TAG = "AudioService";

    /**
     * Actions onStartCommand dispatches on; the screens read them through getPlayAction and the
     * other action getters, so both sides use the same strings.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev905094.app1036756.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev905094.app1036756.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev905094.app1036756.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev905094.app1036756.audio.action.NEXT";
    private static final String ACTION_PREV = "com.mivorio.dev905094.app1036756.audio.action.PREV";

    /**
     * Every broadcast goes out through send, which adds CATEGORY_DEFAULT, so a receiver's filter
     * must list that category: each category of an intent has to appear in the filter for it to
     * match.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev905094.app1036756.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev905094.app1036756.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev905094.app1036756.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev905094.app1036756.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev905094.app1036756.broadcast.ERROR";

    /**
     * TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT are read from incoming
     * intents; PLAYER_TYPE, STATE, NOW_PLAYING_TEXT, SEEK_POSITION and ERROR_MESSAGE are written
     * into broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev905094.app1036756.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev905094.app1036756.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev905094.app1036756.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.mivorio.dev905094.app1036756.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev905094.app1036756.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev905094.app1036756.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev905094.app1036756.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev905094.app1036756.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev905094.app1036756.extra.ERROR_MESSAGE";

    /**
     * The cache file the screens make current in AudioCacheService. The service registers that
     * file's map under this name, which is where downloaded files are looked up.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * With 2, a failing track is started at most three times: the first attempt plus two retries,
     * since the third failure finds retryCount equal to 2.
     */
    private static final int MAX_RETRIES = 2;
    private static final long POSITION_INTERVAL_MILLIS = 500;

    /**
     * The running instance, for the static playlist hooks. Set and read on the main thread only.
     */
    private static AudioService runningService;

    /**
     * Failed attempts to play the current track. A failed track is tried again while this is
     * below MAX_RETRIES, then ERROR is sent and playback stops. A track that starts, or a new
     * track, sets it back to 0.
     */
    int retryCount;

    /**
     * Main-looper handler that carries positionUpdater, so position reads happen on the main
     * thread like every other player call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every startTrack and null after releasePlayer; the listeners compare their
     * MediaPlayer with it to ignore late events from a released player.
     */
    private MediaPlayer player;
    /**
     * Set by onPrepared and cleared by releasePlayer; start, getDuration, getCurrentPosition and
     * seekTo are only called while it is true.
     */
    private boolean prepared;
    /**
     * Decides what onPrepared does when preparation ends: start playing, or settle as Paused.
     * startTrack and resume set it, and pause during Preparing clears it.
     */
    private boolean playWhenPrepared;
    /**
     * Set by setDataSource only when the track plays from its URL; each startTrack clears it
     * first.
     */
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Taken from the PLAYER_TYPE extra of bind and start intents and echoed in each STATE_CHANGED;
     * an intent without the extra keeps the last value.
     */
    private int playerType;

    // A play waiting for its playlist to be loaded (see handlePlay)
    private boolean autoPlay;
    /**
     * Id, requested index, title and load intent of the waiting PLAY. clearPending puts back -1
     * and nulls when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;

    /**
     * Reposts itself every interval and ends its own chain once the state leaves Playing or
     * prepared turns false; pause and releasePlayer also remove it from the queue.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing && prepared) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                send(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A player released by startTrack may still report preparation; only the current one
            // counts.
            if (mp != player) {
                return;
            }
            prepared = true;
            // A successful prepare ends the retry series for this track.
            retryCount = 0;
            if (playWhenPrepared) {
                mp.start();
                setState(State.Playing);
                // Removing first keeps a single updater chain in the queue.
                handler.removeCallbacks(positionUpdater);
                handler.post(positionUpdater);
            } else {
                // Paused while it was preparing
                setState(State.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                advance();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
                // onPlaybackError either restarts the track, whose startTrack releases this
                // player, or calls stop, which releases it too.
                onPlaybackError();
            }
            // Handled, so onCompletion does not follow
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static playlist hooks reach this instance.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has replaced it in the meantime.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Each bind may update playerType, and it always returns a new ServiceBinder wrapping
            // this instance.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guarded because the intent parameter may be null.
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            // START is only used to bind and needs no work here.
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            } else if (ACTION_PREV.equals(action)) {
                skip(false);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager's worker thread after it loaded a playlist. If a PLAY waits
     * for this playlist (same id) and auto play is still on, the service takes it and plays.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Hops to the main thread so the service's fields are only touched there; if no service is
        // running when the post runs, the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    service.handlePlaylistLoaded(playlist);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread after it expanded a playlist, with the expanded
     * playlist, which keeps the id. If a PLAY waits for that playlist, its load intent is sent once
     * more: the manager handles one intent at a time and saves the expanded playlist first, so the
     * new load finds it.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    service.handlePlaylistExpanded(playlist);
                }
            }
        });
    }

    private void handlePlaylistLoaded(Playlist loaded) {
        // Both checks matter: a screen may have switched autoPlay off, and a load for a different
        // id must not take over playback.
        if (autoPlay && isPendingPlaylist(loaded)) {
            // The index is resolved before clearPending wipes pendingIndex and pendingTitle.
            int index = findTrack(loaded, pendingIndex, pendingTitle);
            autoPlay = false;
            clearPending();
            setPlaylist(loaded);
            retryCount = 0;
            play(index);
        }
    }

    private void handlePlaylistExpanded(Playlist expanded) {
        // The load intent is taken and cleared, so each waiting play resends it at most once; a
        // later expansion finds it null and does nothing.
        if (autoPlay && isPendingPlaylist(expanded) && pendingLoadIntent != null) {
            PendingIntent loadIntent = pendingLoadIntent;
            pendingLoadIntent = null;
            sendLoadIntent(loadIntent);
        }
    }

    private boolean isPendingPlaylist(Playlist list) {
        return list != null && pendingPlaylistId != null && pendingPlaylistId.equals(list.id);
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingTitle = null;
        pendingLoadIntent = null;
    }

    /**
     * A cancelled intent can never bring the playlist, so the waiting play is dropped rather than
     * kept forever.
     */
    private void sendLoadIntent(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Playlist load intent was cancelled", e);
            autoPlay = false;
            clearPending();
        }
    }

    private void handlePlay(Intent intent) {
        // -1 when the extra is missing.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId == null) {
            // A screen's PLAY replaces any play still waiting for a playlist.
            autoPlay = false;
            clearPending();
            // Without an index the playlist's current track is replayed or resumed; without a
            // playlist, play returns at once.
            if (index < 0 && playlist != null) {
                index = playlist.getCurrentIndex();
            }
            retryCount = 0;
            // Math.max turns -1 into 0: with no index and a playlist whose current index is -1,
            // track 0 plays.
            play(Math.max(index, 0));
            return;
        }

        // Sent by a finished download
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The playlist is already held, so no load is needed and the index is checked against the
        // title right away.
        if (playlist != null && playlistId.equals(playlist.id)) {
            retryCount = 0;
            play(findTrack(playlist, index, title));
        } else {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent nothing could bring the playlist, so such a PLAY is ignored.
            if (loadIntent != null) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                pendingLoadIntent = loadIntent;
                sendLoadIntent(loadIntent);
            }
        }
    }

    /**
     * The title, when given, finds the track again if the list changed order since the download
     * started. Otherwise the index stands.
     */
    private static int findTrack(Playlist list, int index, String title) {
        // Example: index 2 and title B in a list A, B, C: item 2 is C, so the scan returns 1. With
        // no title match the given index is returned even when invalid, and play then ignores it.
        if (title != null) {
            AudioItem atIndex = list.isValidIndex(index) ? list.getItem(index) : null;
            if (atIndex == null || !title.equals(atIndex.title)) {
                // With duplicate titles the first match wins.
                for (int i = 0; i < list.size(); i++) {
                    AudioItem item = list.getItem(i);
                    if (item != null && title.equals(item.title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Plays the track at index. The track already loaded is resumed if paused and otherwise left
     * as it is.
     */
    private void play(int index) {
        // An out-of-range index or a null entry changes nothing, not even the current index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves even when the same track is already loaded.
        playlist.setCurrentIndex(index);
        // isSameAs decides whether the item is already loaded; once Stopped, the player is gone
        // and the track always starts over.
        if (player != null && state != State.Stopped && currentItem != null && currentItem.isSameAs(item)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        startTrack(item);
    }

    private void resume() {
        // While the player is still preparing, setting playWhenPrepared lets onPrepared start it.
        if (prepared) {
            player.start();
            setState(State.Playing);
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else {
            playWhenPrepared = true;
            setState(State.Preparing);
        }
    }

    private void pause() {
        // Paused and Stopped are left as they are.
        if (state == State.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // The player keeps preparing; onPrepared will then settle as Paused instead of
            // starting.
            playWhenPrepared = false;
            setState(State.Paused);
        }
    }

    private void stop() {
        // stopSelf ends the started service; a service that is still bound stays alive until it is
        // unbound.
        releasePlayer();
        // Avoids a second STATE_CHANGED when already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopSelf();
    }

    /**
     * NEXT and PREV move through the playlist's own order, which honours shuffle and repeat, and
     * play the track they reach. At an end of the list without ALL_TRACKS there is none, and
     * nothing changes, as when the screens move their own list.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = forward ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
        // Unlike play, skip always restarts through startTrack, even when it lands on the track
        // already loaded.
        if (playlist.isValidIndex(index) && playlist.getItem(index) != null) {
            retryCount = 0;
            startTrack(playlist.getItem(index));
        }
    }

    /**
     * After a track ends: the playlist picks the next track for its repeat mode. With repeat off
     * playback stops at the end of the list, whether next() stays on the last track, wraps
     * around or leaves no current track.
     */
    private void advance() {
        if (playlist == null) {
            stop();
            return;
        }
        // Example with repeat OFF and 5 tracks: from index 4, next wraps to 0 or stays on 4;
        // either way index is at most 4, so playback stops. With another repeat mode, a wrap to 0
        // plays track 0.
        int previousIndex = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        int index = playlist.getCurrentIndex();
        boolean ended = !playlist.isValidIndex(index) || playlist.getItem(index) == null
                || (getRepeatMode() == RepeatMode.OFF && index <= previousIndex);
        if (ended) {
            stop();
        } else {
            retryCount = 0;
            startTrack(playlist.getItem(index));
        }
    }

    private void startTrack(AudioItem item) {
        // A new MediaPlayer is built for every track; releasing the old one first means its late
        // callbacks fail the mp == player check.
        releasePlayer();
        currentItem = item;
        // A new track always plays once prepared, even if the previous one was paused.
        playWhenPrepared = true;
        streaming = false;

        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        // A partial wake lock keeps the CPU running during playback with the screen off; it
        // requires the WAKE_LOCK permission.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Assigned before prepareAsync so the listeners' mp == player checks pass.
        player = mp;

        // Broadcast order: STATE_CHANGED Preparing, then TRACK_CHANGED, then the new now-playing
        // text.
        setState(State.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(textIntent);

        try {
            setDataSource(mp, item);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + item.uri, e);
            onPlaybackError();
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // The asset is read through its descriptor with offset and length, because openFd
            // gives a range inside the application package.
            AssetFileDescriptor afd = getAssets().openFd(getAssetPath(playlist != null ? playlist.folder : null, item.uri));
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed in finally, so a throwing setDataSource does not leak the descriptor.
                afd.close();
            }
        } else {
            // Only downloadable items are looked up in the cache; a hit plays the local file and
            // leaves streaming false.
            File cached = item.isDownloadable() ? getCachedFile(item.uri) : null;
            if (cached != null) {
                mp.setDataSource(cached.getAbsolutePath());
            } else {
                streaming = true;
                mp.setDataSource(item.uri);
            }
        }
    }

    private void onPlaybackError() {
        AudioItem item = currentItem;
        // Retries use currentItem rather than the playlist index, so the same track is tried again
        // even if the index has moved.
        if (item != null && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(item);
            return;
        }
        // Reset so the next track starts a fresh series.
        retryCount = 0;
        stop();
        // Sent after STATE_CHANGED, because the screens blank the title when playback stops
        String name = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        send(intent);
    }

    private void releasePlayer() {
        // Clearing prepared makes getDuration and getCurrentPosition return -1 and seekTo do
        // nothing until the next onPrepared.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        // Every call broadcasts, even when the state does not change, and the state is also copied
        // into the playlist's playerState.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asset tracks sit in the playlist's folder; with no folder the uri is the asset path.
     */
    static String getAssetPath(String folder, String uri) {
        // Example: folder music and uri a.mp3 give music/a.mp3.
        if (folder == null || folder.length() == 0) {
            return uri;
        }
        return folder + "/" + uri;
    }

    /**
     * The downloaded file of a track, or null when the cache does not hold an existing file for it.
     */
    static File getCachedFile(String uri) {
        // A missing map, a null uri, an uncached entry, an empty path or a file gone from disk all
        // give null, and setDataSource then streams the URL.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && uri != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }

    public State getState() {
        return state;
    }

    /**
     * True when the current track is prepared (playing or paused), so duration and position are
     * known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while a track is playing or being prepared.
     */
    public boolean isActive() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True when the current track comes from its URL rather than from an asset or a downloaded
     * file.
     */
    public boolean isStreaming() {
        // False after stop or destroy, although streaming itself is only cleared by the next
        // startTrack.
        return player != null && streaming;
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getDuration() {
        // Only a prepared player can report its duration, hence the guard.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's title, or its uri when it has none; R.string.no_track without a track.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                return item.title;
            }
            if (item.uri != null && item.uri.length() > 0) {
                return item.uri;
            }
        }
        return getString(R.string.no_track);
    }

    /**
     * The track last started, or AudioItem.empty() before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist for the next PLAY, NEXT or PREV. A track already playing goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // Leaves the player and currentItem alone; a later play compares the new list's item with
        // currentItem through isSameAs.
        this.playlist = playlist;
    }

    public RepeatMode getRepeatMode() {
        // A missing playlist or mode counts as OFF, which makes advance stop at the end of the
        // list.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(RepeatMode mode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Ignored until the track is prepared, and for live streams.
     */
    public void seekTo(int millis) {
        // The item's type decides liveness; an item without a type can be sought.
        if (prepared && currentItem != null && !(currentItem.type != null && currentItem.type.isLive())) {
            player.seekTo(millis);
        }
    }

    /**
     * Whether a PLAY that waits for its playlist to load still starts once the playlist arrives.
     * The screens turn it off when they hand the service a playlist themselves.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
