/*
 * Forwards the results of a remote track-info fetch to the Radio161664 instance. Fetched info is
 * shown with the stored item, and for error codes -3 and -1 the status text is kept in
 * lastBadHtml.
 */
package com.cylerio.radio.habibullahapp;

final class RemoteInfoListener implements TrackInfoFetcher.AudioListener
{
	final Radio161664 activity;
	final AudioItem item;
	
	RemoteInfoListener(Radio161664 radio, AudioItem it)
	{
		activity = radio;
		item = it;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		activity.showRemoteTrackInfo(item, info);
	}

	@Override
	public final void onError(String lastStatus, int lastErrorCode)
	{
		if(lastErrorCode == -3 || lastErrorCode == -1)
		{
			activity.lastBadHtml = lastStatus;
		}
	}
	
}
