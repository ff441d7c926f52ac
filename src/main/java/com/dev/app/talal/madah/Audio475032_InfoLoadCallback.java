package com.dev.app.talal.madah;

/** Receives the result of loading an item's info. */
final class Audio475032_InfoLoadCallback implements InfoLoadTask.ResultListener {
  final Audio475032 this$0;

  final AudioItem item;

  Audio475032_InfoLoadCallback(Audio475032 audio475032, AudioItem audiiott) {
    super();
    this$0 = audio475032;
    item = audiiott;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    this$0.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String nString, final int type) {
    // Only these error types keep the received text
    switch (type) {
      case -3:
      case -1:
        this$0.lastBadHtml = nString;
        break;
    }
  }
}
