/*
 * Receives track info for one audio item and fills the owner's track-info fields. It then removes
 * dialog 3, stops the blink, saves the position and shows dialog 2.
 */
package com.mivorio.dev905094.app1036756;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio596935 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio596935 activity, AudioItem song) {
        owner = activity;
        item = song;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings rather than null; title
        // and description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set after the fields and before savePosition, as in the other screens' listeners.
        owner.showingTrackInfo = true;
        owner.savePosition();
        owner.showDialog(2);
    }
}
