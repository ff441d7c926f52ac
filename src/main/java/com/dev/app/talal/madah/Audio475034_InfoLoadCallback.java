package com.dev.app.talal.madah;

final class Audio475034_InfoLoadCallback implements InfoLoadTask.ResultListener {
  final Audio475034 audio;
  final AudioItem item;

  Audio475034_InfoLoadCallback(Audio475034 paramAudio475034, AudioItem paramAudioItem){
    audio = paramAudio475034;
    item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult paramMediaResult) {
    audio.showTrackInfo(item, paramMediaResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the response text. Other codes are ignored.
    switch (paramInt) {
    case -3:
    case -1:
      // The HTML stored here is kept on the activity for later use.
      audio.lastBadHtml = paramString;
      return;
    }
  }
}
