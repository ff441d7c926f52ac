package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475027_InfoFailure implements Runnable {
	final Audio475027 this$0;

	Audio475027_InfoFailure(Audio475027 paramAudioActivity) {
		this$0 = paramAudioActivity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before telling the user that the track info could not be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
