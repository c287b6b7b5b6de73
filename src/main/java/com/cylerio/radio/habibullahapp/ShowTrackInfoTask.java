/*
 * A Runnable that replaces the waiting dialog (id 3) with the track info dialog (id 2). It fills
 * only the title and description from the item, clears the other track fields and saves the
 * strings before the dialog is shown.
 */
package com.cylerio.radio.habibullahapp;

final class ShowTrackInfoTask implements Runnable
{
	final Radio161664 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio161664 radio, AudioItem it)
	{
		activity = radio;
		item = it;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3); //waiting dialog
		activity.stopTrackInfoWaitMonitor();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.saveTrackInfoStrings();
		activity.showingTrackInfo = true;
		activity.showDialog(2); //track info dialog
	}

}
