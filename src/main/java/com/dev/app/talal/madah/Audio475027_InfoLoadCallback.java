/*
 * Passes a loaded result with its item to showTrackInfo; on error it keeps the message in
 * lastBadHtml.
 */
package com.dev.app.talal.madah;

final class Audio475027_InfoLoadCallback implements InfoLoadTask.ResultListener {
	final Audio475027 activity;
	final AudioItem item;

	Audio475027_InfoLoadCallback(Audio475027 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int resultCode) {
		// Other codes are ignored, leaving lastBadHtml unchanged.
		if ((resultCode == InfoLoadTask.ERROR_BAD_URL) || (resultCode == InfoLoadTask.ERROR_BAD_RESPONSE))
			activity.lastBadHtml = url;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(item, result);
	}
}
