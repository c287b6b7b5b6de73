package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

/**
 * Failure path: dismisses the waiting dialog and shows a toast. The info fields and showingTrackInfo
 * are left unchanged.
 */
final class Radio161653$18
	implements Runnable
{

	Radio161653$18(final Radio161653 radio161653)
	{
		radio = radio161653;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio161653 radio;
}
