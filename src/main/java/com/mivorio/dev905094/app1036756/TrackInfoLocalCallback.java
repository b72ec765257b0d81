package com.mivorio.dev905094.app1036756;

final class TrackInfoLocalCallback
        implements TrackInfoListener {


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetBlink();
        owner.trackInfoTitle = item.title;
        // A null lookup result still shows the dialog, with blank artist, album and year. Every
        // field is overwritten, so nothing from an earlier item carries over.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never has a Shoutcast value, so it is always blank.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.savePlaylistIndex();
        owner.showDialog(2);
    }

    TrackInfoLocalCallback(Audio596932 final_audio596932, AudioItem audioitem) {
        owner = final_audio596932;
        item = audioitem;
    }

    final Audio596932 owner;
    final AudioItem item;
}
