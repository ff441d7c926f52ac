package com.dev.app.talal.madah;

/** Receives the result of loading an item's info. */
final class Audio475032_InfoLoadCallback implements InfoLoadTask.ResultListener {
  final Audio475032 activity;

  final AudioItem item;

  Audio475032_InfoLoadCallback(Audio475032 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, final int resultCode) {
    // Only these result codes keep the received text
    switch (resultCode) {
      case InfoLoadTask.ERROR_BAD_URL:
      case InfoLoadTask.ERROR_BAD_RESPONSE:
        activity.lastBadHtml = url;
        break;
    }
  }
}
