package com.dev.app.talal.madah;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio475032_InfoFailure implements Runnable {
  final Audio475032 this$0;

  Audio475032_InfoFailure(Audio475032 audio475032) {
    super();
    this$0 = audio475032;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the message. A duration of 1 is
    // Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
