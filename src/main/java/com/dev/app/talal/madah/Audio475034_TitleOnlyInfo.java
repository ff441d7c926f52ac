/*
 * Runnable that removes dialog 3, resets the info and prepares the dialog, then fills the fields
 * from the item alone and shows dialog 2.
 */
package com.dev.app.talal.madah;

/**
 * Show track info for item without artist, album and year.
 */
final class Audio475034_TitleOnlyInfo implements Runnable {
  final Audio475034 audio;
  final AudioItem item;

  Audio475034_TitleOnlyInfo(Audio475034 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    // Prepared before the fields are set, whereas the lookup callback prepares it after refreshing
    // the views.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
