/*
 * Runs when no track info is available. It removes dialog 3, blanks artist, album, genre and body,
 * fills title and description from the item, and shows dialog 2. Unlike the callback in $16,
 * access$5400 runs before the fields are set.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953286_44c6aab36c$17 implements Runnable {

	Shoutcastradio_1586953286_44c6aab36c$17(Shoutcastradio_1586953286_44c6aab36c activity,
			AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	final Shoutcastradio_1586953286_44c6aab36c radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Shoutcastradio_1586953286_44c6aab36c.access$5200(radio);
		Shoutcastradio_1586953286_44c6aab36c.access$5400(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoGenre = "";
		radio.infoBody = "";
		radio.infoDescription = item.description;
		Shoutcastradio_1586953286_44c6aab36c.access$5000(radio);
		radio.trackInfoReady = true;
		radio.showDialog(2);
	}
}
