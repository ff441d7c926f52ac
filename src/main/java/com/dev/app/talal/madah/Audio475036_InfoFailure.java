package com.dev.app.talal.madah;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio475036_InfoFailure implements Runnable {
    final Audio475036 this$0;

    Audio475036_InfoFailure(Audio475036 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
