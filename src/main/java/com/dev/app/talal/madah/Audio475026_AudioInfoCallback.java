/*
 * Copies a finished lookup into the activity and opens dialog 2: dialog 3 goes first, then the
 * item's title and description and the result's artist, album and year are stored, the scroll is
 * reset and the task is cleared.
 */
package com.dev.app.talal.madah;

final class Audio475026_AudioInfoCallback implements TrackInfoCallback {
	final Audio475026 activity;
	final AudioItem item;

	Audio475026_AudioInfoCallback(final Audio475026 activity, final AudioItem item) {
		this.activity  = activity;
		this.item      = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.releaseTrackInfoDialog();
		activity.trackInfoTitle = this.item.title;
		// With null info these three become empty strings, so the dialog never shows the previous
		// track's values.
		if (info != null) {
			activity.trackInfoArtist      = info.artist;
			activity.trackInfoAlbum       = info.album;
			activity.trackInfoYear        = info.year;
		} else {
			activity.trackInfoArtist      = "";
			activity.trackInfoAlbum       = "";
			activity.trackInfoYear        = "";
		}
		activity.trackInfoShoutcast           = "";
		activity.trackInfoDescription         = this.item.description;
		activity.resetTrackInfoScroll();
		// The flag is set only after resetTrackInfoScroll, so the fields are filled before
		// dialog 2 appears.
		activity.showingTrackInfo = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);
	}
}
