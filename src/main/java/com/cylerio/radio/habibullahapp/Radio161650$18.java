/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Radio161650$18 implements Runnable {
	
	final Radio161650 owner;
		
	Radio161650$18(Radio161650 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
