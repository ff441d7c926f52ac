package com.dev.app.talal.madah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.talal.madah.CacheItem.CacheState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one saved in the file) and saves that map. Broadcasts
 * SAVED, CANCELLED when there is no such map, or ERROR, each with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dev.app.talal.madah.extra.KEY");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFileName);
		String action = "com.dev.app.talal.madah.AudioCacheUpdater.broadcast.SAVED";
		if (cacheMap == null && !getFileStreamPath(audioCacheFileName).exists()) {
			action = "com.dev.app.talal.madah.AudioCacheUpdater.broadcast.CANCELLED";
		} else {
			try {
				if (cacheMap == null) {
					try (InputStream in = openFileInput(audioCacheFileName)) {
						cacheMap = AudioCacheMap.read(in);
					}
				}
				cacheMap.setPath(key, intent.getStringExtra("com.dev.app.talal.madah.extra.PATH"));
				cacheMap.setDownloaded(key, true);
				cacheMap.setStatus(key, CacheState.DOWNLOADED);
				try (OutputStream out = openFileOutput(audioCacheFileName, Context.MODE_PRIVATE)) {
					cacheMap.write(out);
				}
			} catch (IOException | ClassNotFoundException e) {
				action = "com.dev.app.talal.madah.AudioCacheUpdater.broadcast.ERROR";
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
