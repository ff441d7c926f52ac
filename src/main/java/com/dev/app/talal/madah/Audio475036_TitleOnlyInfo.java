/*
 * Holds an activity and an item, and on run overwrites all six track-info fields on the activity
 * before dialog 2 opens; the item is fixed at construction, not read from the current track.
 */
package com.dev.app.talal.madah;

/**
 * Fallback that shows dialog 2 with only the item's title and description, and all other track
 * info fields cleared.
 */
final class Audio475036_TitleOnlyInfo implements Runnable {
    final Audio475036 activity;
    final AudioItem item;

    Audio475036_TitleOnlyInfo(Audio475036 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // refreshTrackInfo runs on the cleared state before the new fields are set, while the
        // loaded-details callback calls it after createTrackInfoDialog.
        this.activity.refreshTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.createTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
