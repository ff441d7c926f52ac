/*
 * When track info can't be had, dialog 3 is removed and a long toast tells the user.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475027_InfoFailure implements Runnable {
	final Audio475027 activity;

	Audio475027_InfoFailure(Audio475027 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
