package com.dev.app.talal.madah;

/**
 * Receives the info load result for one item and starts playing it.
 */
final class Audio475024_InfoLoadCallback implements InfoLoadTask.ResultListener {
	final Audio475024 audio;
	final AudioItem item;

	Audio475024_InfoLoadCallback(Audio475024 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		this.audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Other error codes leave lastBadUrl unchanged.
		switch (code) {
			// Remember the message only for these error codes
			case InfoLoadTask.ERROR_BAD_URL:
			case InfoLoadTask.ERROR_BAD_RESPONSE:
				this.audio.lastBadUrl = message;
				break;
		}
	}
}
