/*
 * Turns a finished track-info lookup into the activity's info dialog: it closes dialog 3, copies
 * the item's title and description plus the looked-up artist, album and year into the activity's
 * fields, then shows dialog 2.
 */
package com.dev.app.talal.madah;

final class Audio475024_AudioInfoCallback implements TrackInfoCallback {
	final Audio475024 audio;
	final AudioItem item;

	Audio475024_AudioInfoCallback(Audio475024 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.releaseTrackInfoDialog();
		this.audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}  else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Cleared on every call, so a value left by an earlier track never shows.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.setTrackInfo();
		this.audio.showingTrackInfo = true; // Flag the showing async track info dialog
		this.audio.showTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
