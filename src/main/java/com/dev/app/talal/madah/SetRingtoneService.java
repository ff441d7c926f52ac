package com.dev.app.talal.madah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (an asset under the playlist's folder, or a local file) as the phone's ringtone,
 * notification or alarm sound: adds it to the MediaStore in the shared folder of that type, copies
 * it there and makes it the default through RingtoneManager. Broadcasts RINGTONE_SET when done,
 * or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
	private static final String AUDIO_ITEM = "com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	private static final String RINGTONE_TYPE = "com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE";

	private static final String RINGTONE_SET = "com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.dev.app.talal.madah.SetRingtoneService.ERROR";
	private static final String ERROR_MESSAGE = "com.dev.app.talal.madah.SetRingtoneService.ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);

		try
		{
			String directory = Environment.DIRECTORY_RINGTONES;
			String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION)
			{
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			}
			else if (type == RingtoneManager.TYPE_ALARM)
			{
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			}

			// Asset tracks sit under the playlist's folder when one is set, as the screens open them.
			String path = item.uri;
			if (item.isAsset() && folder != null && !"".equals(folder))
			{
				path = folder + "/" + path;
			}
			try (InputStream in = (item.isAsset() ? getAssets().open(path) : new FileInputStream(path)))
			{
				String name = new File(path).getName();
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(flag, true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
				}
				// The MediaStore makes the file in the shared folder; the track is copied into it.
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
				{
					throw new IOException("MediaStore refused " + name);
				}
				try (OutputStream out = getContentResolver().openOutputStream(uri))
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, count);
					}
				}
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}

			broadcasts.sendBroadcast(new Intent(RINGTONE_SET));
		}
		catch (IOException e)
		{
			broadcasts.sendBroadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString()));
		}
	}
}
