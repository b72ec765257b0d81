/*
 * Posted as a Runnable to put the owner screen into its track-info state using only the item's own
 * text. Before the fields are filled, it removes dialog 3, stops the blink and saves the playback
 * state.
 */
package com.mivorio.dev905094.app1036756;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class AssetFailureRunnable implements Runnable {
	final Audio596930 owner;
	
	final AudioItem item;
	
	AssetFailureRunnable(final Audio596930 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopBlink();
		this.owner.savePlaybackState();
		// Every trackInfo field and showingTrackInfo is assigned before showDialog(2), so the
		// owner holds the new values by the time that call runs.
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album and year are blanked because no lookup result exists here.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
