/*
 * Shows the track info dialog for one AudioItem with only the item's own title and description,
 * every track field blanked. Unlike the track info callback, it calls access$5400 before filling
 * the fields rather than after.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586951940_80b02c6a8d$17 implements Runnable {
	Shoutcastradio_1586951940_80b02c6a8d$17(final Shoutcastradio_1586951940_80b02c6a8d activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final Shoutcastradio_1586951940_80b02c6a8d activity;
	final AudioItem item;
	
	@Override
	public final void run() {
		// dialog 3: loading, dialog 2: track info
		activity.removeDialog(3);
		Shoutcastradio_1586951940_80b02c6a8d.access$5200(activity);
		Shoutcastradio_1586951940_80b02c6a8d.access$5400(activity);
		activity.dialogItemTitle = item.title;
		activity.dialogTrackTitle = "";
		activity.dialogTrackArtist = "";
		activity.dialogTrackAlbum = "";
		activity.dialogExtraInfo = "";
		activity.dialogItemDescription = item.description;
		Shoutcastradio_1586951940_80b02c6a8d.access$5000(activity);
		activity.dialogInfoReady = true;
		activity.showDialog(2);
	}
}
