/*
 * Closes the loading dialog and tells the user, with a long toast, that track info could not be
 * fetched.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Shoutcastradio_1586951940_80b02c6a8d$18 implements Runnable {
	Shoutcastradio_1586951940_80b02c6a8d$18(final Shoutcastradio_1586951940_80b02c6a8d activity) {
		this.activity = activity;
	}
	
	final Shoutcastradio_1586951940_80b02c6a8d activity;
	@Override
	public final void run() {
		// dialog 3: loading
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
