/*
 * Shows dialog 2 for one item without a lookup result: artist, album, year and shoutcast are
 * cleared, while title and description come from the item.
 */
package com.cylerio.radio.habibullahapp;

final class Radio161650$17 implements Runnable {
	
	final Radio161650 owner;
	final AudioItem item;
		
	Radio161650$17(Radio161650 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		this.owner.removeDialog(3);
		Radio161650.access$5200(this.owner);
		Radio161650.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio161650.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
}
