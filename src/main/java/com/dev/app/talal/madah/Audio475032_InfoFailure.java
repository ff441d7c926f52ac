package com.dev.app.talal.madah;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio475032_InfoFailure implements Runnable {
  final Audio475032 activity;

  Audio475032_InfoFailure(Audio475032 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the message.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
