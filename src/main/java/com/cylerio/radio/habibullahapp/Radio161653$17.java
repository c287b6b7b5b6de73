package com.cylerio.radio.habibullahapp;

/**
 * Timeout fallback: shows the item's name and URL with blank track fields, as for a null result.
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
		// Stops the timeout from being rescheduled and removes the waiting dialog.
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.refreshTrackInfoDialog();
		radio.infoName = item.name;
		radio.infoArtist = "";
		radio.infoTitle = "";
		radio.infoAlbum = "";
		radio.infoComment = "";
		radio.infoUrl = item.url;
		radio.applyTrackInfo();
		radio.trackInfoReady = true;
		radio.showDialog(2);
	}

	final Radio161653 radio;
	final AudioItem item;
}
