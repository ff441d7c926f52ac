/*
 * Removes dialog 3 of the outer activity and shows a long toast saying the track info could not be
 * got, when run.
 */
package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475038_InfoFailure implements Runnable {
    final Audio475038 outer;

    Audio475038_InfoFailure(Audio475038 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
