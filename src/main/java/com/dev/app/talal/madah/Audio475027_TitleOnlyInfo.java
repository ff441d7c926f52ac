package com.dev.app.talal.madah;

final class Audio475027_TitleOnlyInfo implements Runnable {
	final Audio475027 this$0;
	final AudioItem val$a;

	Audio475027_TitleOnlyInfo(Audio475027 paramAudioActivity, AudioItem paramAudioItem) {
		this$0 = paramAudioActivity;
		val$a = paramAudioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, clearing the artist,
		// album, year and shoutcast fields.
		this$0.removeDialog(3);
		this$0.releaseTrackInfoDialog();
		// The old info dialog is dropped and the finished fetch cleared before the new one opens.
		this$0.showTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.setTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
