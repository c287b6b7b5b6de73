/*
 * Handles a TrackInfo result for one AudioItem by filling the owner's track-info fields and
 * showing dialog 2 after removing dialog 3. Title and description always come from the item.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953669_069d41f47a_TrackInfoListener implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the views never receive
		// null for them.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The dialog is refreshed only after the fields and views are updated.
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
	private final Radio161637 owner;
	private final AudioItem item;

	Shoutcastradio_1586953669_069d41f47a_TrackInfoListener(
			final Radio161637 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
