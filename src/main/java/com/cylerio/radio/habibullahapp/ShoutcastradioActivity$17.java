/*
 * Shows track info for one item with no looked-up details: only title and description are filled
 * and the other fields are blanked.
 */
package com.cylerio.radio.habibullahapp;

final class ShoutcastradioActivity$17 implements Runnable
{

	ShoutcastradioActivity$17(ShoutcastradioActivity streamscrobbler, AudioItem audioitem1)
	{ outer = streamscrobbler;
	item = audioitem1;
	   }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearPendingTrack();
		// Runs before showingTrackInfo is set to true, the reverse of the order used when a lookup
		// result arrives.
		outer.refreshTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final ShoutcastradioActivity outer;
	final AudioItem item;
}
