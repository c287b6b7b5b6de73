package com.cylerio.radio.habibullahapp;

/**
 * Asset-open failure: shows the item's title and description with blank track fields, as for a null result.
 */
final class Radio161653$17
	implements Runnable
{

	Radio161653$17(final Radio161653 radio161653, final AudioItem audioItem)
	{
		radio = radio161653;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Removes the waiting dialog and clears the finished task.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio161653 radio;
	final AudioItem item;
}
