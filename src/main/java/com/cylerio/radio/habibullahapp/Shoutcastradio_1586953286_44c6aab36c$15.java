/*
 * A track-loader listener tied to one activity and one audio item. For status codes -3 and -1 it
 * stores the message in the activity's loadErrorMessage and ignores other codes; when stats load,
 * it passes them with the item to access$3100.
 */
package com.cylerio.radio.habibullahapp;

// listener for track loading; keeps the error message of failed loads
final class Shoutcastradio_1586953286_44c6aab36c$15 implements PlaylistLoadTask.TrackLoaderListener {

	final Shoutcastradio_1586953286_44c6aab36c radio;
	final AudioItem item;

	Shoutcastradio_1586953286_44c6aab36c$15(Shoutcastradio_1586953286_44c6aab36c activity,
			AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onStatus(String msg, int statusCode) {
		if (statusCode == -3
				|| statusCode == -1) {
			radio.loadErrorMessage = msg;
		}			
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		Shoutcastradio_1586953286_44c6aab36c.access$3100(radio, item, stats);
	}
}
