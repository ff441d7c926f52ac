package com.dev.app.talal.madah;

/** Fills in and shows the track info dialog once a track's info is ready. */
final class Audio475032_AudioInfoCallback implements TrackInfoCallback {
  final Audio475032 this$0;

  final AudioItem item;

  Audio475032_AudioInfoCallback(Audio475032 audio475032, AudioItem audiiott) {
    super();
    this$0 = audio475032;
    item = audiiott;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never open at once.
    this$0.removeDialog(0x00000003);
    this$0.hideTrackInfo();
    this$0.trackInfoTitle = item.title;
    if (info!= null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.freezeCurrentView();
    this$0.showingTrackInfo = true;
    this$0.showTrackInfo();
    this$0.showDialog(0x00000002);
  }
}
