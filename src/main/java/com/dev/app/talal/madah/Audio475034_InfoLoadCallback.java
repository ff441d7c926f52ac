/*
 * Sends a loaded result with its item to showTrackInfo; on error it keeps the message in
 * lastBadHtml.
 */
package com.dev.app.talal.madah;

final class Audio475034_InfoLoadCallback implements InfoLoadTask.ResultListener {
  final Audio475034 audio;
  final AudioItem item;

  Audio475034_InfoLoadCallback(Audio475034 audio, AudioItem item){
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int resultCode) {
    // Only these two codes store the message; other codes fall out of the switch and change
    // nothing.
    switch (resultCode) {
    case InfoLoadTask.ERROR_BAD_URL:
    case InfoLoadTask.ERROR_BAD_RESPONSE:
      audio.lastBadHtml = url;
      return;
    }
  }
}
