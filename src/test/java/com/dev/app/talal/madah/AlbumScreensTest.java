/*
 * Runs each template screen's menu and context-menu jobs under Robolectric, once for every row
 * that screens(true) returns: stopping, setting the shuffle and repeat modes, sharing, setting
 * ringtone, notification and alarm sounds through the write-settings and storage permission steps,
 * and keeping the track-info dialog across recreation. Each test first calls open(), then drives
 * the screen by menu and view ids. Work that goes through the service or the settings finishes
 * later, so the test waits on host.runUntil for the state it expects.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The template screens' other jobs, run over each of them the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest extends ScreenTestBase
{
	/**
	 * "{1}" names each run after the second constructor argument, the screen's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> screens()
	{
		return screens(true);
	}

	/**
	 * Each parameter row supplies the screen's index and name, in that order.
	 */
	public AlbumScreensTest(int index, String name)
	{
		super(index, name);
	}

	@Test
	public void stopFromTheMenu() throws Exception
	{
		open();
		play(0);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		// Stopping goes through the audio service, so the test waits for the Stopped state before
		// it reads the time, which resets to 0:00.
		host.runUntil(() -> audio().getPlayerState() == AudioService.PlayerState.Stopped);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatMenusShowAndSetTheModes() throws Exception
	{
		open();
		// One click on each indicator turns shuffle on and sets repeat to a single track, as the
		// checked menu items then show.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		// menu() is fetched again so that the check reflects the click on repeat_mode_all.
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareFromTheMenuAndATracksContextMenu() throws Exception
	{
		open();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		// The options menu shares the app's name, taken from AppNameHelper at index 0; a row's
		// context menu shares text that starts with that row's title.
		assertEquals(app.getString(R.string.listening_to, AppNameHelper.getName(app, 0)), sharedText());

		select(contextMenu(0), R.string.audio_context_menu_share);
		String text = sharedText();
		assertTrue(text, text.startsWith(app.getString(R.string.listening_to, rowTitle(0))));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundThroughThePermissions() throws Exception
	{
		open();
		int asset = position(AudioItem.TrackType.ASSET);
		int[] groups = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		// Writing settings is denied at first, so the first pick has to go through the permission
		// screens.
		writeSettings(AppOpsManager.MODE_ERRORED);
		// Index i pairs each context-menu item with the system setting it is expected to change.
		for (int i = 0; i < 3; i++)
		{
			String before = Settings.System.getString(app.getContentResolver(), settings[i]);
			select(contextMenu(asset), groups[i]);
			// Only the first pick asks for the permissions; the later picks already hold both.
			if (i == 0)
			{
				// First the system screen for writing settings, then the storage permission
				((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				Intent settingsScreen = shadowOf(screen).getNextStartedActivity();
				assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.getAction());
				// The app-op is allowed before the result comes back, so the screen goes on to
				// request storage access.
				writeSettings(AppOpsManager.MODE_ALLOWED);
				shadowOf(screen).receiveResult(settingsScreen, Activity.RESULT_OK, null);
				assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
				shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// A grant result of 0 is PackageManager.PERMISSION_GRANTED.
				screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
			}
			String setting = settings[i];
			// String.valueOf turns a null setting into "null", so the wait also works when no
			// sound was set before; it ends once the setting holds a new value.
			host.runUntil(() -> !String.valueOf(before).equals(Settings.System.getString(app.getContentResolver(), setting)));
		}

		// A tablet has no phone, so no ringtone
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone, the ringtone item is gone but the alarm item stays.
		assertNull(find(contextMenu(asset), R.string.audio_context_menu_ringtone));
		assertNotNull(find(contextMenu(asset), R.string.audio_context_menu_alarm_sound));
	}

	@Test
	public void survivesRotationWithItsDialogAndListPosition() throws Exception
	{
		open();
		int asset = position(AudioItem.TrackType.ASSET);
		select(contextMenu(asset), R.string.audio_context_menu_track_info);
		host.runUntil(() -> infoDialog() != null);
		// recreate() replaces the activity, so screen is fetched again from the controller.
		controller.recreate();
		screen = controller.get();
		// Both the dialog and the list's rows must come back before the title is compared.
		host.runUntil(() -> infoDialog() != null && tracks().getAdapter() != null && tracks().getAdapter().getItemCount() > 0);
		assertEquals(rowTitle(asset), text(infoDialog(), R.id.title_text));
	}
}
