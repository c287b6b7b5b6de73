/*
 * A Runnable that fills the owner's track-info fields from an AudioItem's title and description
 * alone, blanks the artist, album, year and shoutcast fields, and then shows dialog 2 after
 * removing dialog 3.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953669_069d41f47a_ShowTrackInfoTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The dialog is refreshed here before the new values are set, unlike the order in the
		// track-info listener.
		owner.clearTrackInfo();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	private final Radio161637 owner;
	private final AudioItem item;

	Shoutcastradio_1586953669_069d41f47a_ShowTrackInfoTask(
			final Radio161637 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
