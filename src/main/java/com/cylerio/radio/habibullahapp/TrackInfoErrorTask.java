/*
 * A Runnable that closes the waiting dialog (id 3) and shows a long toast saying the track info
 * could not be obtained.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Radio161664 activity;
	
	TrackInfoErrorTask(Radio161664 radio)
	{
		activity = radio;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3); //waiting dialog
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
