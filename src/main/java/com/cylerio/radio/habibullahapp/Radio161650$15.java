/*
 * Passes loaded listener stats for one item back to the owner, and keeps a response's HTML on the
 * owner when its status code is -3 or -1.
 */
package com.cylerio.radio.habibullahapp;

final class Radio161650$15 implements PlaylistLoadTask.TrackLoaderListener {
	
	final Radio161650 owner;
	final AudioItem item;
		
	Radio161650$15(Radio161650 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onStatsLoaded(final ListenerStats stats) {
		Radio161650.access$3100(this.owner, this.item, stats);
	}
	
	@Override
	public void onResponse(final String html, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}

}
