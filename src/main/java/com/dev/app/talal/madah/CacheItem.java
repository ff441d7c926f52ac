package com.dev.app.talal.madah;

import java.io.Serializable;

/**
 * One track in an AudioCacheMap: its state, whether its file is downloaded, that file's name in
 * the cache folder and the playback progress.
 */
public class CacheItem implements Serializable {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
