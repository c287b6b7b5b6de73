package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

// Radio162185TrackInfoErrorRunnable
// Tells the user that the track info could not be fetched.
final class Radio162185TrackInfoErrorRunnable implements Runnable {
	final Radio162185 radio;

	Radio162185TrackInfoErrorRunnable(final Radio162185 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
