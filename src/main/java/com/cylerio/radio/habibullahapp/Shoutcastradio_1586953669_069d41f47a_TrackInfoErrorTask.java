/*
 * A Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Shoutcastradio_1586953669_069d41f47a_TrackInfoErrorTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	private final Radio161637 owner;

	Shoutcastradio_1586953669_069d41f47a_TrackInfoErrorTask(
			final Radio161637 owner) {
		this.owner = owner;
	}
}
