/*
 * Opens dialog 2 with the TrackInfo found for one AudioItem. It first removes dialog 3 and calls
 * releaseTrackInfoDialog. It then fills the outer activity's track-info fields, resets the scroll
 * and clears the track-info task before the dialog is shown.
 */
package com.dev.app.talal.madah;

final class Audio475038_AudioInfoCallback implements TrackInfoCallback {
    final Audio475038 outer;
    final AudioItem item;

    Audio475038_AudioInfoCallback(Audio475038 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.releaseTrackInfoDialog();
        this.outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item, and shoutcast is always emptied.
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfoTask();
        this.outer.showDialog(2);
    }
}
