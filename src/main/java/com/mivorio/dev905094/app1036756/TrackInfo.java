/*
 * Holds the artist, album and year tags as non-null strings, built directly or from a
 * MediaMetadataRetriever.
 */
package com.mivorio.dev905094.app1036756;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file. A missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        // extractMetadata gives null for a tag the file lacks; these checks turn that into "", so
        // callers never need a null test.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the tags of the file the retriever's data source was set to.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // Only reads from the retriever, which must already have its data source set; releasing it
        // is left to the caller.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
