/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got, when run.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475039_InfoFailure implements Runnable
{
	final Audio475039 audio;
	
	Audio475039_InfoFailure(Audio475039 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
