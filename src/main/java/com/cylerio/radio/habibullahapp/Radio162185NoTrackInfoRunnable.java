/*
 * Fills the radio's track-info fields from the audio item alone, blanking artist, album, year and
 * shoutcast, then shows dialog 2 after removing dialog 3.
 */
package com.cylerio.radio.habibullahapp;

// NoTrackInfo
// Shows the track info dialog with only the audio item's title and description.
final class Radio162185NoTrackInfoRunnable implements Runnable {
	final Radio162185 radio;
	final AudioItem item;

	Radio162185NoTrackInfoRunnable(final Radio162185 r, final AudioItem item) {
		radio = r;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoDialog();
		// refreshTrackInfoDialog runs here before these fields are set, whereas the fetched-info
		// callback refreshes only after setting them.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
