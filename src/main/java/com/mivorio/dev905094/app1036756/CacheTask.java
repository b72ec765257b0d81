/*
 * Finds a track's cached file on a TaskHost background thread, reads its tags with
 * MediaMetadataRetriever, and hands the resulting TrackInfo, or null, to the listener in
 * onPostExecute.
 */
package com.mivorio.dev905094.app1036756;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Reads the tags (artist, album, year) of the cached copy of a track, found by its uri in the
 * cache map AudioCacheService has registered. The listener gets null when the track is not cached
 * or its file cannot be read.
 */
final class CacheTask extends TaskHost<String, TrackInfo> {
    /** The cache file every screen makes current (setCurrentFile); its map is registered under it. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final TrackInfoListener listener;

    CacheTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is used; with none the result is null.
        String uri = params.length > 0 ? params[0] : null;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (uri == null || cache == null || !cache.isCached(uri)) {
            return null;
        }
        String path = cache.getFilePath(uri);
        // isFile rejects a recorded path whose file was deleted since, or that names a directory.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable files.
            return null;
        } finally {
            // Runs whether reading succeeded or threw, so every retriever is released.
            ArtworkLoadTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Also called with null, so listeners must handle a missing result.
        listener.onTrackInfo(trackInfo);
    }
}
