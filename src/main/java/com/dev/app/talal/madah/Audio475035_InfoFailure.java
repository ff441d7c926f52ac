/*
 * Failure path of the lookup: removes dialog 3, then shows a long toast saying track info is
 * unavailable.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475035_InfoFailure implements Runnable {
	final Audio475035 activity;

	Audio475035_InfoFailure(Audio475035 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
