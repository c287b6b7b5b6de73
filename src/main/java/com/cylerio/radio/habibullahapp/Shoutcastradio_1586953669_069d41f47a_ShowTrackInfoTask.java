package com.cylerio.radio.habibullahapp;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * cleared so stale values do not appear.
 */
final class Shoutcastradio_1586953669_069d41f47a_ShowTrackInfoTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.prepToShowTrackInfo();
		owner.setupTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.beginManagingTrackInfoDialog();;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	private final Shoutcastradio_1586953669_069d41f47a owner;
	private final AudioItem item;

	Shoutcastradio_1586953669_069d41f47a_ShowTrackInfoTask(
			final Shoutcastradio_1586953669_069d41f47a owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
