/*
 * Shows the TrackInfo found for one AudioItem. It removes dialog 3 and resets the activity's
 * track-info state. It then fills the track-info fields from the item and the result, refreshes
 * the views and prepares the dialog, and shows dialog 2 last.
 */
package com.dev.app.talal.madah;

final class Audio475037_AudioInfoCallback implements TrackInfoCallback {
    private final Audio475037 activity;
    private final AudioItem item;

    Audio475037_AudioInfoCallback(Audio475037 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: progress dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null; title and description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
