/*
 * Removes dialog 3 and resets the info, copies the item's title and description and the lookup's
 * artist, album and year into the activity, refreshes the views and prepares the dialog before
 * showing dialog 2.
 */
package com.dev.app.talal.madah;

/**
 * Show track info for item, with the loaded details if there are any.
 */
final class Audio475034_AudioInfoCallback implements TrackInfoCallback {
  final Audio475034 audio;
  final AudioItem item;

  Audio475034_AudioInfoCallback(Audio475034 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // Without info these three are set to empty strings, so no earlier track's details remain.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
