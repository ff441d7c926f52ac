package com.dev.app.talal.madah;

final class Audio475027_TitleOnlyInfo implements Runnable {
	final Audio475027 activity;
	final AudioItem item;

	Audio475027_TitleOnlyInfo(Audio475027 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, clearing the artist,
		// album, year and shoutcast fields.
		activity.removeDialog(3);
		activity.releaseTrackInfoDialog();
		// The old info dialog is dropped and the finished fetch cleared before the new one opens.
		activity.showTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
