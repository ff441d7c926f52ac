/*
 * Turns a finished lookup into dialog 2: dialog 3 is removed, the item's title and description and
 * the result's artist, album and year go into the activity's fields, and setTrackInfo runs before
 * the flag is set and the dialog is shown.
 */
package com.dev.app.talal.madah;

final class Audio475027_AudioInfoCallback implements TrackInfoCallback {
	final Audio475027 activity;
	final AudioItem item;

	Audio475027_AudioInfoCallback(Audio475027 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.releaseTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Null info blanks these three fields rather than leaving earlier values.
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
		activity.setTrackInfo();
		activity.showingTrackInfo = true;
		activity.showTrackInfoDialog();
		activity.showDialog(2);
	}
}
