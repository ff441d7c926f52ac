/*
 * Shows the track-info dialog for an item with no looked-up details: only its title and
 * description are filled, and the other info fields are set to empty strings.
 */
package com.dev.app.talal.madah;

final class Audio475024_TitleOnlyInfo implements Runnable {
	final Audio475024 audio;
	final AudioItem item;

	Audio475024_TitleOnlyInfo(Audio475024 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.releaseTrackInfoDialog();
		// Called here before the fields are assigned, whereas the lookup callback calls it after
		// setTrackInfo.
		this.audio.showTrackInfoDialog();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.setTrackInfo();
		this.audio.showingTrackInfo = true; // Flag the showing async track info dialog
		this.audio.showDialog(2);
	}
}
