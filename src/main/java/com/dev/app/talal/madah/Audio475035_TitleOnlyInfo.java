/*
 * Shows dialog 2 for an item from its own title and description; artist, album, year and the
 * shoutcast field are emptied.
 */
package com.dev.app.talal.madah;

final class Audio475035_TitleOnlyInfo implements Runnable {
	final Audio475035 activity;
	final AudioItem item;

	Audio475035_TitleOnlyInfo(Audio475035 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Refreshed here before the fields change and before createTrackInfoDialog, the reverse of
		// the order in the lookup callback.
		this.activity.refreshTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.createTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
