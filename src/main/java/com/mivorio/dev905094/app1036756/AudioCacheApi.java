/*
 * The contract between AudioCacheService and its bound clients over a cache keyed by track uri.
 * Clients queue, cancel and delete downloads, switch to or merge caches kept in private files, and
 * query entries. They can also write the cached flag, status and progress directly, while
 * StatusListener receives the resulting changes.
 */
package com.mivorio.dev905094.app1036756;

/**
 * What AudioCacheService offers to bound clients. Keys are track uris; the cache entry of a uri
 * is a CacheItem.
 */
public interface AudioCacheApi {

    /**
     * Told of every change to a cache entry, with the entry's status after the change.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    /**
     * Queues a download of uri into the cache. True when it is queued (now or before) or its file
     * is already cached.
     */
    boolean downloadFile(String uri);

    /**
     * Deletes the downloaded file of key in the background and reports the outcome in a
     * broadcast. False when key is not marked cached or storage is not writable.
     */
    boolean deleteFile(String key);

    /**
     * For a QUEUED or DOWNLOADING uri, sends FileDownloader a CANCEL; it stops the download when it
     * is the one running.
     */
    void cancelDownload(String uri);

    /** Makes the cache stored in the private file key the active one. */
    void setCurrentFile(String key);

    /** A copy of key's entry; an empty item when there is none. */
    CacheItem getCacheItem(String key);

    /** True when the cache has an entry for key. */
    boolean isAvailable(String key);

    /** True when key's file has been downloaded. */
    boolean isCached(String key);

    /** Full path of the file stored for key (a uri, or a file name taken from a CacheItem). */
    String getFilePath(String key);

    /** Merges the cache stored in the private file key into the active cache, then deletes it. */
    void preload(String key);

    /**
     * Sets the downloaded flag that isCached reports for key.
     */
    void setCached(String key, boolean cached);

    /**
     * Sets key's entry status, which is the value StatusListener.onStatusChanged carries for that
     * uri.
     */
    void setStatus(String key, CacheItem.CacheStatus status);

    /** Stores key's playback progress. */
    void setProgress(String key, int percent);
}
