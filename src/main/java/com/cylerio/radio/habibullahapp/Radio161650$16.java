/*
 * Fills the owner's track-info fields for one item from a lookup result, then removes dialog 3 and
 * shows dialog 2.
 */
package com.cylerio.radio.habibullahapp;

final class Radio161650$16 implements TrackInfoCallback {
	
	final Radio161650 owner;
	final AudioItem item;
		
	Radio161650$16(Radio161650 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Radio161650.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null; title and
		// description always come from the item.
		if (trackInfo == null) {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		} else {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio161650.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio161650.access$5400(this.owner);
		this.owner.showDialog(2);
	}
	
}
