/*
 * Listener for one audio item's load. It passes the loaded listener stats with that item to the
 * radio's showTrackInfo. On error results -3 or -1 it keeps the message in radio.lastBadHtml and
 * ignores other codes.
 */
package com.cylerio.radio.habibullahapp;

final class Radio161653$15 implements PlaylistLoadTask.TrackLoaderListener
{

	Radio161653$15(final Radio161653 radio161653, final AudioItem audioItem)
	{
		radio = radio161653;
		item = audioItem;
	}

	@Override
	public final void onStatsLoaded(final ListenerStats listenerStats)
	{
		radio.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(final String errorMessage, final int result)
	{
		if (result == -3 || result == -1)
			radio.lastBadHtml = errorMessage;
	}

	final Radio161653 radio;
	final AudioItem item;
}
