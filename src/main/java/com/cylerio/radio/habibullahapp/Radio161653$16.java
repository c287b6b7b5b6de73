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
		// Removes the pending dialog and clears the finished task.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still completes, with empty artist, year and album.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoYear = trackInfo.year;
			radio.trackInfoAlbum = trackInfo.album;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// Set only after updateTrackInfoViews, so readers of the flag see the filled fields.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio161653 radio;
	final AudioItem item;
}
