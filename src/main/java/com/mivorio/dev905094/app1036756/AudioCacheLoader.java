/*
 * Runs as an IntentService, so intents are handled one at a time on a single worker thread and the
 * service stops once its queue is empty. The result string picked in onHandleIntent becomes the
 * last part of the broadcast action, so a receiver registers for each outcome it cares about. The
 * stopped flag is how onDestroy on the main thread reaches the worker.
 */
package com.mivorio.dev905094.app1036756;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the private file named by extra FILENAME (as
 * AudioCacheService.getFileStreamPath resolves it) on a worker thread, registers it with
 * AudioCacheService.registerCache(FILENAME, map) and then broadcasts LOADED. The other outcomes
 * are FILE_NOT_FOUND, ERROR, and CANCELLED when the service is stopped during the read. Every
 * broadcast carries FILENAME and MERGE_AND_DELETE as they came in; the loader itself deletes
 * nothing.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked only after the file has been read, so a stop never interrupts the read itself.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.MERGE_AND_DELETE", false);
        String result;
        // A missing or empty name gives ERROR without touching the file system.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
                // A map read after the stop is dropped instead of being registered with
                // AudioCacheService.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one or it would never run.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
