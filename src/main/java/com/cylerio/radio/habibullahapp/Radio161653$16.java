package com.cylerio.radio.habibullahapp;

final class Radio161653$16 implements TrackInfoCallback
{

	Radio161653$16(final Radio161653 radio161653, final AudioItem audioItem)
	{
		radio = radio161653;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Clears the pending dialog and the timeout so the timeout Runnable does not also fill in
		// the fields.
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.infoName = item.name;
		// A null result still completes, with empty artist, title and album.
		if (trackInfo != null)
		{
			radio.infoArtist = trackInfo.artist;
			radio.infoTitle = trackInfo.title;
			radio.infoAlbum = trackInfo.album;
		} else
		{
			radio.infoArtist = "";
			radio.infoTitle = "";
			radio.infoAlbum = "";
		}
		radio.infoComment = "";
		radio.infoUrl = item.url;
		radio.applyTrackInfo();
		// Set only after applyTrackInfo, so readers of the flag see the filled fields.
		radio.trackInfoReady = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio161653 radio;
	final AudioItem item;
}
