/*
 * Fills the activity's track info fields from the tags read for item, or blanks them when no tags
 * were read, then saves the playlist index and opens dialog 2.
 */
package com.mivorio.dev905094.app1036756;

final class TrackInfoLocalCallback
        implements TrackInfoListener {


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetBlink();
        // The title and description come from the playlist item, not from the tags, so they are
        // set whether or not the lookup succeeded.
        owner.trackInfoTitle = item.title;
        // A null lookup result still shows the dialog, with blank artist, album and year. Every
        // field is overwritten, so nothing from an earlier item carries over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never has a Shoutcast value, so it is always blank.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Every field and showingTrackInfo are set before showDialog, so the dialog is built from
        // this item's values.
        owner.savePlaylistIndex();
        owner.showDialog(2);
    }

    TrackInfoLocalCallback(Audio596932 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio596932 owner;
    final AudioItem item;
}
