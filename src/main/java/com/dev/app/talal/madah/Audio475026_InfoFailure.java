/*
 * Failure path of the info lookup: dialog 3 is removed, then a long toast reports that track info
 * is unavailable.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475026_InfoFailure implements Runnable {
	final Audio475026 activity;

	Audio475026_InfoFailure(final Audio475026 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
