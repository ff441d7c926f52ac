package com.dev.app.talal.madah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the app file FILENAME and registers it with AudioCacheService
 * under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and the
 * request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
		String action = "com.dev.app.talal.madah.AudioCacheLoader.broadcast.LOADED";
		try (InputStream in = openFileInput(audioCacheFileName)) {
			AudioCacheService.putCacheMap(audioCacheFileName, AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			action = "com.dev.app.talal.madah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException e) {
			action = "com.dev.app.talal.madah.AudioCacheLoader.broadcast.ERROR";
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
		reply.putExtra("com.dev.app.talal.madah.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dev.app.talal.madah.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
