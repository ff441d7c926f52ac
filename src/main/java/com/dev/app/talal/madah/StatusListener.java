package com.dev.app.talal.madah;

import com.dev.app.talal.madah.CacheItem.CacheState;

/** Told when the state of an AudioCacheMap's item changes. */
public interface StatusListener {
	void onStatusChanged(String key, CacheState cacheState);
}
