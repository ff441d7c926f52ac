/*
 * Closes dialog 3, then writes the item's title and description and the lookup's artist, album and
 * year into the activity, freezes the current view and shows dialog 2 with showingTrackInfo set.
 */
package com.dev.app.talal.madah;

/** Fills in and shows the track info dialog once a track's info is ready. */
final class Audio475032_AudioInfoCallback implements TrackInfoCallback {
  final Audio475032 activity;

  final AudioItem item;

  Audio475032_AudioInfoCallback(Audio475032 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    activity.removeDialog(0x00000003);
    activity.hideTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null lookup still shows the dialog; the three fields become empty strings instead of
    // keeping old values.
    if (info!= null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.freezeCurrentView();
    activity.showingTrackInfo = true;
    activity.showTrackInfo();
    activity.showDialog(0x00000002);
  }
}
