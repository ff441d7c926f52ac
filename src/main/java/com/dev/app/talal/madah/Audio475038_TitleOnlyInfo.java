/*
 * Opens dialog 2 for an AudioItem without fetched details. It first removes dialog 3 and calls
 * releaseTrackInfoDialog and clearTrackInfoTask. It then takes title and description from the
 * item, empties artist, album, year and shoutcast, and resets the scroll.
 */
package com.dev.app.talal.madah;

final class Audio475038_TitleOnlyInfo implements Runnable {
    final Audio475038 outer;
    final AudioItem item;

    Audio475038_TitleOnlyInfo(Audio475038 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.releaseTrackInfoDialog();
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
