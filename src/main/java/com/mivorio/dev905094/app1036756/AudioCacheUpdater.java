/*
 * Updates a cache file off the main thread after a download finishes. onHandleIntent prefers the
 * live map that AudioCacheService has registered under the name, so the change reaches both that
 * map and the file; otherwise it reads or creates a map. It then sets the file name, cached flag
 * and status through the map's setters and writes the file. The outcome string becomes the last
 * part of the broadcast action.
 */
package com.mivorio.dev905094.app1036756;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not AudioCacheService's active one. Action
 * SET_DOWNLOADED with extras AUDIO_CACHE_FILENAME (the cache's private file), KEY (the uri) and
 * PATH (the downloaded file), next to FileDownloader's DOWNLOADED extras. The entry is marked
 * cached, with status DOWNLOADED and the file, in the map registered under the file name
 * (AudioCacheService.getCache) when there is one, else in the map read from the file (a new one
 * when the file does not exist); that map is then written to the file.
 *
 * Broadcasts SAVED with all the extras that came in (so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT),
 * ERROR {KEY} on a failure, or CANCELLED {KEY} when the service is stopped before the write.
 * Started with startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 1036702;

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start came through startForegroundService, so each one calls startForeground.
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no broadcast at all, unlike missing
        // extras, which still broadcast ERROR.
        if (intent == null || !"com.mivorio.dev905094.app1036756.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String cacheName = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.PATH");
        String result = "ERROR";
        // All three extras must be non-empty; if any one is missing, nothing is read or written
        // and ERROR is sent.
        if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                File cacheFile = getFileStreamPath(cacheName);
                AudioCacheMap map = AudioCacheService.getCache(cacheName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(cacheFile);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    // A file in the download folder is stored by name, as AudioCacheService does.
                    String name = new File(path).getName();
                    // Example: with directory D, the path D/abc_t.ogg is stored as "abc_t.ogg",
                    // while /other/t.ogg is stored whole; getFilePath resolves each back to its
                    // absolute path.
                    if (!new File(map.getDirectory(), name).getAbsolutePath().equals(new File(path).getAbsolutePath())) {
                        name = path;
                    }
                    // The status is set last, so a listener on a registered map is first told of
                    // the file name and cached flag with the status the entry had before.
                    map.setFileName(key, name);
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    map.write(cacheFile);
                    result = "SAVED";
                }
            } catch (IOException e) {
                // A read or write failure leaves result as ERROR; when only the write failed, the
                // map may already hold the new values.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev905094.app1036756.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if ("SAVED".equals(result)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
        }
        // KEY is put last: on SAVED it overwrites the copied KEY with the same value, and it is
        // null when the request had none.
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
