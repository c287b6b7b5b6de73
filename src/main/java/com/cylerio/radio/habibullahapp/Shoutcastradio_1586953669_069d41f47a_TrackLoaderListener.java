/*
 * Forwards loaded listener stats and the item to the owner's showTrackInfo. On error, it keeps the
 * text in the owner's lastBadHtml only for types -3 and -1.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953669_069d41f47a_TrackLoaderListener implements PlaylistLoadTask.TrackLoaderListener {

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String text, int type) {
		if (type == -3
				|| type == -1) {
			// Errors of any other type are ignored.
			owner.lastBadHtml = text;
		}
	}
	private final Radio161637 owner;
	private final AudioItem item;

	Shoutcastradio_1586953669_069d41f47a_TrackLoaderListener(
			final Radio161637 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
