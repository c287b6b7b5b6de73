/*
 * Relays track-loader results to the activity for one captured audio item, keeping status text on
 * failure codes and showing listener stats once loaded.
 */
package com.cylerio.radio.habibullahapp;

final class ShoutcastradioActivity$15 implements TrackLoader.Listener
{

	ShoutcastradioActivity$15(ShoutcastradioActivity streamscrobbler, AudioItem audioitem1)
	{ outer = streamscrobbler;
	item = audioitem1;
	   }

	@Override
	public final void onStatus(String s, int i) {
		// Keep the text received with these result codes
		if (i == -3 || i == -1)
		{
			// Overwrites any earlier text; other result codes leave it unchanged.
			outer.lastBadHtml = s;
		}
	}

	@Override
	public final void onLoaded(ListenerStats listenerstats)
	{
			outer.showTrackInfo(item, listenerstats);
	}

	final ShoutcastradioActivity outer;
	final AudioItem item;
}
