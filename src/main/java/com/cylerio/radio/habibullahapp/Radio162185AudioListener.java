/*
 * Passes listener statistics for one audio item to the radio screen for display, and stores in
 * radio.lastBadHtml any URL reported with status code -3 or -1.
 */
package com.cylerio.radio.habibullahapp;

final class Radio162185AudioListener implements ListenerStatsTask.AudioListener {
	final Radio162185 radio;
	final AudioItem item;

	Radio162185AudioListener(final Radio162185 r, final AudioItem item) {
		this.radio = r;
		this.item = item;
	}

	@Override
	public final void onListenerStats(final ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onStatusCode(final String url, final int status_code) {
		// Remember the URL that gave one of these status codes.
		if(status_code == -3
				|| status_code == -1) radio.lastBadHtml = url;
	}
}
