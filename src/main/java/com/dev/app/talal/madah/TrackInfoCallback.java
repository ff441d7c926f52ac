package com.dev.app.talal.madah;

/** Receives a track's tags from AssetInfoTask or StreamInfoTask; null when they can't be read. */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
