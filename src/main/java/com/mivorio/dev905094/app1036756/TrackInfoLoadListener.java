package com.mivorio.dev905094.app1036756;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio596935 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio596935 activity, AudioItem song) {
        owner = activity;
        item = song;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // A null trackInfo shows blank fields rather than values left over from a previous item.
        owner.removeDialog(3);
        owner.hideActions();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfo();
        // Set after updateTrackInfo and before updateActionLabels, so the labels reflect it.
        owner.infoAvailable = true;
        owner.updateActionLabels();
        owner.showDialog(2);
    }
}
