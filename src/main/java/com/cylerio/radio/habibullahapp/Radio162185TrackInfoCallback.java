/*
 * Fills the radio's track-info fields from a fetched TrackInfo, keeps the item's own title and
 * description, and then refreshes and shows dialog 2 after removing dialog 3.
 */
package com.cylerio.radio.habibullahapp;

// Radio162185TrackInfoCallback
// Shows the track info dialog once the track info has been fetched.
final class Radio162185TrackInfoCallback implements TrackInfoCallback {
	final Radio162185 radio;
	final AudioItem item;

	Radio162185TrackInfoCallback(final Radio162185 r, final AudioItem item) {
		radio = r;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if(ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}
}
