package com.dev.app.talal.madah;

final class Audio475027_AudioInfoCallback implements TrackInfoCallback {
	final Audio475027 this$0;
	final AudioItem val$a;

	Audio475027_AudioInfoCallback(Audio475027 paramAudioActivity, AudioItem paramAudioItem) {
		this$0 = paramAudioActivity;
		val$a = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dismisses dialog 3 before dialog 2 opens, so both are never shown together.
		this$0.removeDialog(3);
		this$0.releaseTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on every call so a value from an earlier track does not stay shown.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.setTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showTrackInfoDialog();
		this$0.showDialog(2);
	}
}
