/*
 * Fills the activity's track-info fields for one item from a lookup result, then shows dialog 2
 * after removing dialog 3 and clearing the pending track.
 */
package com.cylerio.radio.habibullahapp;

final class ShoutcastradioActivity$16 implements TrackInfoCallback
{

	ShoutcastradioActivity$16(ShoutcastradioActivity streamscrobbler, AudioItem audioitem1)
	{ outer = streamscrobbler;
	item = audioitem1;
	   }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.clearPendingTrack();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			// A null result blanks artist, album and year so values from an earlier item are not
			// left showing.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoState();
		outer.showDialog(2);
	}

	final ShoutcastradioActivity outer;
	final AudioItem item;
}
