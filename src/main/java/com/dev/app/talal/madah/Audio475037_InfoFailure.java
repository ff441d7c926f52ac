/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be got,
 * when run as a Runnable.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475037_InfoFailure implements Runnable {
    private final Audio475037 activity;

    Audio475037_InfoFailure(Audio475037 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
