/*
 * Checks that the ringtone service copies a track into the media store and makes it the default
 * ringtone, notification or alarm sound. It also checks that a track it cannot read gives an error
 * broadcast and leaves the setting unchanged. The service is driven through the same intent extras
 * a screen sends. Its replies are gathered from local broadcasts on the main looper.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts the service with the extras a screen sends; returns the broadcasts it made. */
	private List<Intent> setAsSound(AudioItem item, String folder, int type)
	{
		// Each call registers a fresh receiver and returns its own list, so one call's broadcasts
		// are never counted in another call's result.
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
		// The filter includes the default category, so the service's broadcasts are only caught if
		// they carry a matching category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);

		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the test thread, so all of the service's work is
		// done before the next line runs.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
		// looper must be idled before received holds anything.
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	@Test
	public void setsALocalTrackAsEachTypeOfDefaultSound() throws Exception
	{
		File track = new File(getClass().getResource("/tagged.mp3").toURI());
		AudioItem item = new AudioItem("Placeholder", track.getPath(), "", "", "", "", AudioItem.TrackType.FILE);
		// The three arrays line up by index: each sound type maps to its settings key and to the
		// media store row it should produce.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
		// Each row string holds the relative path followed by the is-ringtone, is-notification and
		// is-alarm flags; for example, a notification goes under Notifications with flags 0 1 0.
		String[] rows = { "Ringtones 1 0 0", "Notifications 0 1 0", "Alarms 0 0 1" };
		ContentResolver resolver = context.getContentResolver();

		for (int i = 0; i < types.length; i++)
		{
			// Each type's setting must still be empty before its own turn, which shows that
			// earlier iterations set only their own type.
			assertNull(Settings.System.getString(resolver, settings[i]));

			List<Intent> received = setAsSound(item, "", types[i]);

			assertEquals(1, received.size());
			assertEquals("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
			Uri sound = Uri.parse(Settings.System.getString(resolver, settings[i]));
			try (Cursor row = resolver.query(sound, new String[] { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null))
			{
				assertTrue(row.moveToFirst());
				// The title comes from the item's name, and the display name comes from the source
				// file's name.
				assertEquals("Placeholder tagged.mp3 " + rows[i], row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " "
					+ row.getInt(3) + " " + row.getInt(4) + " " + row.getInt(5));
			}
			try (InputStream copy = resolver.openInputStream(sound))
			{
				// The media store entry must hold a byte-for-byte copy of the source file.
				assertArrayEquals(Files.readAllBytes(track.toPath()), copy.readAllBytes());
			}
		}
	}

	@Test
	public void anUnreadableTrackIsReportedAsError()
	{
		AudioItem item = new AudioItem("Missing", "missing.mp3", "", "", "", "", AudioItem.TrackType.ASSET);

		// For an asset, the folder and the file name are joined, so the service looks for
		// music/missing.mp3, and the error message names that path.
		List<Intent> received = setAsSound(item, "music", RingtoneManager.TYPE_RINGTONE);

		assertEquals(1, received.size());
		assertEquals("com.dev.app.talal.madah.SetRingtoneService.ERROR", received.get(0).getAction());
		assertTrue(received.get(0).getStringExtra("com.dev.app.talal.madah.SetRingtoneService.ERROR_MESSAGE").contains("music/missing.mp3"));
		// On failure no default sound is written.
		assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
	}
}
