package com.mivorio.dev905094.app1036756;

/**
 * Shows the item with blank artist, album and genre. Unlike the load listener, it updates the
 * labels before infoAvailable is set.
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
        owner.hideActions();
        owner.updateActionLabels();
        owner.infoTitle = song.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoNotes = "";
        owner.infoDescription = song.description;
        owner.updateTrackInfo();
        owner.infoAvailable = true;
        owner.showDialog(2);
    }
}
