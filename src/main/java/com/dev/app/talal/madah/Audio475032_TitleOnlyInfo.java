package com.dev.app.talal.madah;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio475032_TitleOnlyInfo implements Runnable {
  final Audio475032 this$0;

  final AudioItem item;

  Audio475032_TitleOnlyInfo(Audio475032 audio475032, AudioItem audiiott) {
    super();
    this$0 = audio475032;
    item = audiiott;
  }

  /**
   * Same fields as the track info callback, but artist, album and year are always cleared, for
   * items with no further info to fetch.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.hideTrackInfo();
    this$0.showTrackInfo();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.freezeCurrentView();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
