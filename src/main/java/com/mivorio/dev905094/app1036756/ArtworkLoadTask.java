/*
 * Runs MediaMetadataRetriever over one asset's byte range in doInBackground and hands the
 * resulting TrackInfo, or null, to the listener from onPostExecute. The task owns the descriptor
 * passed to it and closes it, together with the retriever, on every path.
 */
package com.mivorio.dev905094.app1036756;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an asset through its AssetFileDescriptor, which it
 * closes. The listener gets null when the asset cannot be read.
 */
final class ArtworkLoadTask extends TaskHost<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    ArtworkLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first parameter is used; calling with no parameters gives the listener null.
        AssetFileDescriptor fd = params.length > 0 ? params[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's bytes, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable data.
            return null;
        } finally {
            // This runs on every path, including the early-failure ones, so neither the retriever
            // nor the descriptor is left open.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    /**
     * Swallows any exception, so callers can release from inside a finally block without adding a
     * checked throw.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release declares IOException since API 29
        }
    }
}
