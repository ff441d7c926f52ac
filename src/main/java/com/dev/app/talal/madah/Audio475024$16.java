package com.dev.app.talal.madah;

/**
 * Receives the info load result for one item and starts playing it.
 */
final class Audio475024$16 implements InfoLoadTask.ResultListener {
	final Audio475024 audio;
	final AudioItem item;

	Audio475024$16(Audio475024 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.audio.startPlayingItem(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Other error codes leave infoLoadError unchanged.
		switch (code) {
			// Remember the message only for these error codes
			case -3:
			case -1:
				this.audio.infoLoadError = message;
				break;
		}
	}
}
