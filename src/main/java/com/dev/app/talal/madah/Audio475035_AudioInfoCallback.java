/*
 * Turns a finished lookup into dialog 2: dialog 3 is removed and the info cleared, the item's
 * title and description and the result's artist, album and year are stored, the dialog is created
 * and the info is refreshed.
 */
package com.dev.app.talal.madah;

final class Audio475035_AudioInfoCallback implements TrackInfoCallback {
	final Audio475035 activity;
	final AudioItem item;

	Audio475035_AudioInfoCallback(Audio475035 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// Null info leaves artist, album and year as empty strings.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.createTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.refreshTrackInfo();
		this.activity.showDialog(2);
	}
}
