/*
 * Listener tied to one AudioItem: it passes listener statistics, together with that item, to the
 * activity's access$3100, and keeps status text on the activity for some codes.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586951940_80b02c6a8d$15 implements PlaylistLoadTask.TrackLoaderListener {
	Shoutcastradio_1586951940_80b02c6a8d$15(final Shoutcastradio_1586951940_80b02c6a8d activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final AudioItem item;
	final Shoutcastradio_1586951940_80b02c6a8d activity;
	
	@Override
	public final void onListenerStats(ListenerStats listenerStats) {
		Shoutcastradio_1586951940_80b02c6a8d.access$3100(activity, item, listenerStats);
	}
	@Override
	public final void onStatus(String result, int količina) {
		// Only codes -1 and -3 store the text in trackStatusMessage; every other value is ignored.
		switch (količina) {
		case -1:
		case -3:
			activity.trackStatusMessage = result;
			break;
		}
	}
}
