/*
 * Runnable form of the info dialog when no lookup details are used: dialog 3 goes, artist, album,
 * year and the shoutcast field are emptied, and dialog 2 opens.
 */
package com.dev.app.talal.madah;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio475032_TitleOnlyInfo implements Runnable {
  final Audio475032 activity;

  final AudioItem item;

  Audio475032_TitleOnlyInfo(Audio475032 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.hideTrackInfo();
    // Called before the fields are assigned, whereas the lookup callback calls it after
    // freezeCurrentView.
    activity.showTrackInfo();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.freezeCurrentView();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
