/*
 * Callback receiving the TrackInfo looked up for one AudioItem. It closes dialog 3 and stops the
 * blink, then fills the owner's track info fields, taking title and description from the item and
 * artist, album and year from the result. It then saves playback state and opens dialog 2.
 */
package com.mivorio.dev905094.app1036756;

/**
 * Shows track info for one item, filling the owner's fields before dialog 2 opens.
 */
final class FileInfoListener implements TrackInfoListener {
	final Audio596930 owner;
	
	final AudioItem item;
	
	FileInfoListener(final Audio596930 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.stopBlink();
		this.owner.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year, so values from an earlier track are never
		// shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared, whatever the result, so a value from an earlier track never remains.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Set before the state is saved, so the saved state records that track info is showing.
		this.owner.showingTrackInfo = true;
		this.owner.savePlaybackState();
		this.owner.showDialog(2);
	}
}
