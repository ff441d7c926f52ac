package com.dev.app.talal.madah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app file of that
 * name, and broadcasts SAVED, CANCELLED when no map is registered under it (nothing is left to
 * save), or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the workers that are started with startForegroundService. */
	static Notification getNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFileName);
		String action = "com.dev.app.talal.madah.AudioCacheSaver.broadcast.SAVED";
		if (cacheMap == null) {
			action = "com.dev.app.talal.madah.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try (OutputStream out = openFileOutput(audioCacheFileName, Context.MODE_PRIVATE)) {
				cacheMap.write(out);
			} catch (IOException e) {
				action = "com.dev.app.talal.madah.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
