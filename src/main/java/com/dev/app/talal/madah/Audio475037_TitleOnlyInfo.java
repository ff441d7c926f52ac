/*
 * Opens dialog 2 with only what the AudioItem itself carries. After removing dialog 3, it resets
 * and prepares the track-info state. It then sets title and description from the item and empties
 * artist, album, year and the shoutcast field.
 */
package com.dev.app.talal.madah;

final class Audio475037_TitleOnlyInfo implements Runnable {
    private final Audio475037 activity;
    private final AudioItem item;

    Audio475037_TitleOnlyInfo(Audio475037 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: progress dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
