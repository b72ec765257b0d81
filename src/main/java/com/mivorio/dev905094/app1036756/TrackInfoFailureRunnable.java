/*
 * Shows the track info dialog for item with only its title and description, and blanks the
 * looked-up fields so nothing from an earlier item remains.
 */
package com.mivorio.dev905094.app1036756;

final class TrackInfoFailureRunnable
        implements Runnable {

    @Override
    public final void run()
    {
        // Show the track info dialog without looked-up details
        owner.removeDialog(3);
        owner.resetBlink();
        owner.savePlaylistIndex();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(2), as in TrackInfoLocalCallback.
        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }

    TrackInfoFailureRunnable(Audio596932 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;

    }

    final Audio596932 owner;
    final AudioItem item;
}
