package com.dev.app.talal.madah;

import android.content.Context;

/** The playback settings the screens read when they start. */
public class PodcastPreferences
{
	/** There is no setting for it: tracks are streamed. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
