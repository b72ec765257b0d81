/*
 * Holds one track's cache flag, file path, status and stored progress as public fields; copy
 * duplicates all four so a handed-out item is independent of the stored one, and empty gives the
 * defaults.
 */
package com.mivorio.dev905094.app1036756;

/**
 * One entry of an AudioCacheMap: what the cache knows about a single track uri.
 * AudioCacheMap hands out copies, so changing a returned item does not change the map.
 */
public class CacheItem {

    /**
     * State of a track in the cache. The name is sent in AudioCacheService's STATUS_CHANGE
     * broadcast and stored in the cache file, so the names must not change.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the track's file has been downloaded and may be played from disk. */
    public boolean cached;

    /**
     * The downloaded file: a name inside AudioCacheMap.getDirectory(), or an absolute path.
     * AudioCacheService.getFilePath(String) turns it into a full path. Null when no file was made.
     */
    public String filePath;

    /**
     * NONE for a fresh or empty item.
     */
    public CacheStatus status = CacheStatus.NONE;

    /** Stored playback progress; 0 means from the beginning. */
    public int progress;

    /**
     * A new item with no file, not cached and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field added to this class must also be copied here, or copies lose it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
