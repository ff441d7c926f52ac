/*
 * Relays a load result to the activity's showTrackInfo for the item it was built with, and on
 * error keeps the message in lastHtml.
 */
package com.dev.app.talal.madah;

final class Audio475025_InfoLoadCallback implements InfoLoadTask.ResultListener {
	final Audio475025 activity;
	final AudioItem item;

	Audio475025_InfoLoadCallback(final Audio475025 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String resolved, final int resultCode) {
		// Any other result code is ignored, and lastHtml keeps its earlier value.
		if (resultCode == InfoLoadTask.ERROR_BAD_URL 
				|| resultCode == InfoLoadTask.ERROR_BAD_RESPONSE)
			activity.lastHtml = resolved;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		activity.showTrackInfo(this.item, result);
	}
}
