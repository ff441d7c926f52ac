/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be got,
 * when run as a Runnable.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475036_InfoFailure implements Runnable {
    final Audio475036 activity;

    Audio475036_InfoFailure(Audio475036 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
