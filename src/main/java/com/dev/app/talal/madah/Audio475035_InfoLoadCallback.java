/*
 * Forwards a loaded result with its item to showTrackInfo and, on error, may keep the message in
 * lastBadHtml.
 */
package com.dev.app.talal.madah;

final class Audio475035_InfoLoadCallback implements InfoLoadTask.ResultListener {
	final Audio475035 activity;
	final AudioItem item;

	Audio475035_InfoLoadCallback(Audio475035 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(com.dev.app.talal.madah.LoadResult loadResult) {
		this.activity.showTrackInfo(this.item, loadResult);
	}

	@Override
	public final void onError(String result, int code) {
		switch (code) {
			// The empty block has no break, so ERROR_BAD_URL falls through and also stores the
			// message; other codes store nothing.
			case InfoLoadTask.ERROR_BAD_URL: {
			}
			case InfoLoadTask.ERROR_BAD_RESPONSE: {
				this.activity.lastBadHtml = result;
			}
		}
	}
}
