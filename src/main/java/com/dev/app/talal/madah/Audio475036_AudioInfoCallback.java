package com.dev.app.talal.madah;

/**
 * Fills in the track info fields for the item and shows dialog 2; dialog 3 is removed first.
 */
final class Audio475036_AudioInfoCallback implements TrackInfoCallback {
    final Audio475036 this$0;
    final AudioItem val$item;

    Audio475036_AudioInfoCallback(Audio475036 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfo();
        this.this$0.showDialog(2);
    }
}
