/*
 * Forwards a loaded result and its item to showTrackInfo; on error it keeps the message in
 * lastBadHtml.
 */
package com.dev.app.talal.madah;

final class Audio475030_InfoLoadCallback implements InfoLoadTask.ResultListener
{
	final Audio475030 outer;
	final AudioItem item;

	Audio475030_InfoLoadCallback(Audio475030 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int httpStatus)
	{
		// Only ERROR_BAD_URL and ERROR_BAD_RESPONSE store the message; any other code does
		// nothing.
		switch (httpStatus)
		{
			case InfoLoadTask.ERROR_BAD_URL:
			case InfoLoadTask.ERROR_BAD_RESPONSE:
				outer.lastBadHtml = url;
				break;
		}
	}
}
