package com.dev.app.talal.madah;

/**
 * Fallback that shows dialog 2 with only the item's title and description, and all other track
 * info fields cleared.
 */
final class Audio475036_TitleOnlyInfo implements Runnable {
    final Audio475036 this$0;
    final AudioItem val$item;

    Audio475036_TitleOnlyInfo(Audio475036 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
