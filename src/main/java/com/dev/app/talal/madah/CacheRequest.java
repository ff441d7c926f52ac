/*
 * Declares signatures only: preload and setCurrentFile take a cache file name, every other member
 * takes the track's source URI, and the three setters carry a CacheItem's state, downloaded flag
 * and progress.
 */
package com.dev.app.talal.madah;

import com.dev.app.talal.madah.CacheItem.CacheState;

/** What the screens ask of the download cache, by track URI. */
public interface CacheRequest {
	void preload(String audioCacheFileName);
	void setCurrentFile(String audioCacheFileName);
	boolean queueDownload(String fromUri);
	void cancelDownload(String fromUri);
	boolean deleteCachedFile(String fromUri);
	CacheItem getCacheItem(String fromUri);
	boolean hasItem(String fromUri);
	boolean isCached(String fromUri);
	String getCachePath(String fromUri);
	void setItemStatus(String fromUri, CacheState status);
	void setDownloaded(String fromUri, boolean downloaded);
	void setProgress2(String fromUri, int progress);
}
