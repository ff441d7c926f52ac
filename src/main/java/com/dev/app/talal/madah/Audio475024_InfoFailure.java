/*
 * Runs when track info can't be fetched: closes dialog 3 and shows a long toast saying so.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475024_InfoFailure implements Runnable {
	final Audio475024 audio;

	Audio475024_InfoFailure(Audio475024 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
