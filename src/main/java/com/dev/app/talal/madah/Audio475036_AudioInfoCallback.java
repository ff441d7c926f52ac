/*
 * Applies a finished track-info lookup to the activity: dialog 3 is removed and the info cleared,
 * then the item's title and description and the result's artist, album and year are stored, the
 * dialog is created, showingTrackInfo is set and the info is refreshed before dialog 2 is shown.
 */
package com.dev.app.talal.madah;

final class Audio475036_AudioInfoCallback implements TrackInfoCallback {
    final Audio475036 activity;
    final AudioItem item;

    Audio475036_AudioInfoCallback(Audio475036 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks these three fields rather than keeping the previous track's values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.createTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfo();
        this.activity.showDialog(2);
    }
}
