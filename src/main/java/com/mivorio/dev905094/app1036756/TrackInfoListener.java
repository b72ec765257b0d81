package com.mivorio.dev905094.app1036756;

/**
 * Receives the tags read by ArtworkLoadTask or CacheTask, on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param trackInfo the tags, or null when the file could not be read (or is not cached)
     */
    void onTrackInfo(TrackInfo trackInfo);
}
