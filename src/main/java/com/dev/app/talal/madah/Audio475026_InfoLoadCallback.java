/*
 * Hands a loaded result to showTrackInfo together with the item it was created for; on error it
 * stores the message in lastCheckedUrl.
 */
package com.dev.app.talal.madah;

final class Audio475026_InfoLoadCallback implements InfoLoadTask.ResultListener {
	final Audio475026 activity;
	final AudioItem item;

	Audio475026_InfoLoadCallback(final Audio475026 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String resolved, final int resultCode) {
		// Only these two codes overwrite lastCheckedUrl; every other code leaves it as it was.
		if (resultCode == InfoLoadTask.ERROR_BAD_URL 
				|| resultCode == InfoLoadTask.ERROR_BAD_RESPONSE)
			activity.lastCheckedUrl = resolved;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		activity.showTrackInfo(this.item, result);
	}
}
