package com.mivorio.dev905094.app1036756;

/**
 * Shows the item with blank artist, album and year. Unlike the load listener, it saves the
 * position before showingTrackInfo is set.
 */
final class TrackInfoResetRunnable implements Runnable {
    final Audio596935 owner;
    final AudioItem song;

    TrackInfoResetRunnable(Audio596935 client, AudioItem item) {
        owner = client;
        song = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.savePosition();
        owner.trackInfoTitle = song.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = song.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
