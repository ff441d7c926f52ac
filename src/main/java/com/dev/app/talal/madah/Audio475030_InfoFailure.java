/*
 * Failure path: removes dialog 3 and shows a long toast that the track info could not be fetched.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475030_InfoFailure implements Runnable
{
	final Audio475030 outer;

	Audio475030_InfoFailure(Audio475030 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
