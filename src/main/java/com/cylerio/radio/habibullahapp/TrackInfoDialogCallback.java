/*
 * A callback that closes the waiting dialog and shows the track info dialog for an item. It takes
 * the title and description from the item and the artist, album and year from the fetched info,
 * using empty strings for those three when info is null.
 */
package com.cylerio.radio.habibullahapp;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Radio161664 activity;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio161664 radio, AudioItem it)
	{
		activity = radio;
		item = it;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3); //waiting dialog
		activity.stopTrackInfoWaitMonitor();
		activity.trackInfoTitle = item.title;
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.saveTrackInfoStrings();
		activity.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, the dialog is prepared here after the fields are set.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2); //track info dialog
	}
	
}
