package com.dev.app.talal.madah;

final class Audio475039$16 implements AudioLoadCallbacks.Listener
{
	final Audio475039 audio;
	final AudioItem item;
	
	Audio475039$16(Audio475039 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult mediaResult)
	{
		Audio475039.access$3300(audio, this.item, mediaResult);
		return;
	}

	@Override
	public final void onFailure(String message, int failureCode)
	{
		// A failure code of -3 or -1 stores the message as the track info; any other code is
		// ignored.
		if(failureCode != -3)
		{
			if(failureCode == -1)
			{
				this.audio.lastTrackInfoHtml = message;
				return;
			}
			
			return;
		}
		
		this.audio.lastTrackInfoHtml = message;
	}
}
