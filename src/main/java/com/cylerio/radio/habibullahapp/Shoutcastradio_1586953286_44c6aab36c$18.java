/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the Context.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Shoutcastradio_1586953286_44c6aab36c$18 implements Runnable {

	Shoutcastradio_1586953286_44c6aab36c$18(Shoutcastradio_1586953286_44c6aab36c activity) {
		radio = activity;
	}

	final Shoutcastradio_1586953286_44c6aab36c radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}
}
