/*
 * When track info arrives, it removes dialog 3, fills the activity's info fields from the item and
 * the track info, sets trackInfoReady, and shows dialog 2.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953286_44c6aab36c$16 implements
TrackInfoCallback {

	Shoutcastradio_1586953286_44c6aab36c$16(Shoutcastradio_1586953286_44c6aab36c activity,
			AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	final Shoutcastradio_1586953286_44c6aab36c radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Shoutcastradio_1586953286_44c6aab36c.access$5200(radio);
		radio.infoTitle = item.title;
		// infoBody is always set to this empty string.
		String body = "";
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoGenre = trackInfo.genre;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoGenre = "";
		}
		radio.infoBody = body;
		radio.infoDescription = item.description;
		Shoutcastradio_1586953286_44c6aab36c.access$5000(radio);
		radio.trackInfoReady = true;
		Shoutcastradio_1586953286_44c6aab36c.access$5400(radio);
		radio.showDialog(2);
	}
}
