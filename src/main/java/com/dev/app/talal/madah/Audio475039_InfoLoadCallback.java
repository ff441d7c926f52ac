/*
 * Returns an InfoLoadTask's outcome for one AudioItem to the audio activity. A loaded result goes
 * with that item to showTrackInfo.
 */
package com.dev.app.talal.madah;

final class Audio475039_InfoLoadCallback implements InfoLoadTask.ResultListener
{
	final Audio475039 audio;
	final AudioItem item;
	
	Audio475039_InfoLoadCallback(Audio475039 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult mediaResult)
	{
		this.audio.showTrackInfo(this.item, mediaResult);
		return;
	}

	@Override
	public final void onError(String message, int failureCode)
	{
		// The nested checks store the message in lastTrackInfoHtml for ERROR_BAD_URL or
		// ERROR_BAD_RESPONSE; any other code returns and leaves the value unchanged.
		if(failureCode != InfoLoadTask.ERROR_BAD_URL)
		{
			if(failureCode == InfoLoadTask.ERROR_BAD_RESPONSE)
			{
				this.audio.lastTrackInfoHtml = message;
				return;
			}
			
			return;
		}
		
		this.audio.lastTrackInfoHtml = message;
	}
}
