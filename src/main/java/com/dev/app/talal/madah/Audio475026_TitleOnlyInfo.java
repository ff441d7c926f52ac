/*
 * Opens dialog 2 for an item from its own title and description alone; artist, album, year and the
 * shoutcast field are set to empty strings.
 */
package com.dev.app.talal.madah;

final class Audio475026_TitleOnlyInfo implements Runnable {
	final Audio475026 activity;
	final AudioItem item;

	Audio475026_TitleOnlyInfo(final Audio475026 activity, final AudioItem item) {
		this.activity  = activity;
		this.item      = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.releaseTrackInfoDialog();
		// Here the task is cleared before the fields are set; the lookup callback clears it after
		// setting the flag.
		activity.clearTrackInfoTask();
		activity.trackInfoTitle             = this.item.title;
		activity.trackInfoArtist            = "";
		activity.trackInfoAlbum             = "";
		activity.trackInfoYear              = "";
		activity.trackInfoShoutcast         = "";
		activity.trackInfoDescription       = this.item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
