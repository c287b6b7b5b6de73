/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, changing no
 * other state.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class ShoutcastradioActivity$18 implements Runnable
{

	ShoutcastradioActivity$18(ShoutcastradioActivity streamscrobbler)
	{ outer = streamscrobbler;
	   }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final ShoutcastradioActivity outer;
}
