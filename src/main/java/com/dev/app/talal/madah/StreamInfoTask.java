/*
 * Reads a track's tags off the UI thread: doInBackground points a MediaMetadataRetriever at
 * params[0] and builds a TrackInfo from it, releasing the retriever either way, and onPostExecute
 * hands the result to the callback on the UI thread.
 */
package com.dev.app.talal.madah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track at a URL or file path. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public StreamInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(params[0]);
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// A source that can't be read gives the callback null.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfo(trackInfo);
	}
}
