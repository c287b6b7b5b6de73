/*
 * Callback that turns track info for one AudioItem into the fields of the activity's track info
 * dialog, then shows that dialog in place of the loading dialog.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586951940_80b02c6a8d$16 implements TrackInfoCallback {
	Shoutcastradio_1586951940_80b02c6a8d$16(final Shoutcastradio_1586951940_80b02c6a8d activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final Shoutcastradio_1586951940_80b02c6a8d activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: loading, dialog 2: track info
		activity.removeDialog(3);
		Shoutcastradio_1586951940_80b02c6a8d.access$5200(activity);
		activity.dialogItemTitle = item.title;
		// A null trackInfo still shows the dialog, with blank title, artist and album rather than
		// values left over from an earlier item.
		if(trackInfo != null) {
			activity.dialogTrackTitle = trackInfo.title;
			activity.dialogTrackArtist = trackInfo.artist;
			activity.dialogTrackAlbum = trackInfo.album;
		}
		else {
			activity.dialogTrackTitle = "";
			activity.dialogTrackArtist = "";
			activity.dialogTrackAlbum = "";
		}
		activity.dialogExtraInfo = "";
		activity.dialogItemDescription = item.description;
		Shoutcastradio_1586951940_80b02c6a8d.access$5000(activity);
		activity.dialogInfoReady = true;
		Shoutcastradio_1586951940_80b02c6a8d.access$5400(activity);
		activity.showDialog(2);
	}
}
