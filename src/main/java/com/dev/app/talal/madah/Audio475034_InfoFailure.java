package com.dev.app.talal.madah;

import android.widget.Toast;

final class Audio475034_InfoFailure implements Runnable {
  final Audio475034 audio;

  Audio475034_InfoFailure(Audio475034 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is removed first so it does not stay behind the message.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
