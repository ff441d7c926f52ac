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
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Each job of the album screens, run over every screen the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<>();
		for (int i = 0; i < LauncherActivity.SCREENS.length; i++)
		{
			screens.add(new Object[] {i, LauncherActivity.SCREENS[i].getSimpleName()});
		}
		return screens;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final int index;
	private final String name;
	private Host host;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public ScreensTest(int index, String name)
	{
		this.index = index;
		this.name = name;
	}

	@Before
	public void setUp() throws Exception
	{
		// An expandable album lists this folder on external storage
		File folder = new File(Environment.getExternalStorageDirectory(), "Music/Madah");
		folder.mkdirs();
		for (String file : new String[] {"a.mp3", "b.mp3"})
		{
			new FileOutputStream(new File(folder, file)).close();
		}
		// An asset track's descriptor is known by its offset in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		host = new Host();
	}

	@After
	public void tearDown() throws Exception
	{
		DataSource.reset();
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		host.close();
	}

	@Test
	public void listsTheAlbumsTracksAndRefreshesAnExpandableOne() throws Exception
	{
		open();
		String[] titles = array("titles");
		String[] types = array("types");
		assertEquals(titles[0], rowTitle(0));
		int folders = 0;
		for (String type : types)
		{
			folders += "folder".equals(type) ? 1 : 0;
		}
		assertEquals(titles.length + folders, tracks().getAdapter().getItemCount());

		int listed = titles.length + folders;
		if (folders > 0)
		{
			new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Music/Madah/c.mp3")).close();
			assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
			host.runUntil(() -> tracks().getAdapter().getItemCount() == listed + 1);
		}
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception
	{
		open();
		play(0);
		assertEquals(rowTitle(0), text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(0, audio().getPlaylist().getCurrentIndex());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception
	{
		open();
		play(0);
		click(R.id.pause);
		host.runUntil(() -> audio().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		host.runUntil(() -> audio().isPlaying());
		click(R.id.next);
		host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
		click(R.id.prev);
		host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runUntil(() -> audio().getPosition() >= 4000);
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenu() throws Exception
	{
		open();
		play(0);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.runUntil(() -> audio().getPlayerState() == AudioService.PlayerState.Stopped);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesShowAndLastAcrossARestart() throws Exception
	{
		open();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), shadowOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), shadowOfLatestToast());
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));

		controller.pause().stop().destroy();
		controller = null;
		open();
		menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		play(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
	}

	@Test
	public void shareFromTheMenuAndATracksContextMenu() throws Exception
	{
		open();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals(app.getString(R.string.listening_to, AppNameHelper.getName(app, 0)), sharedText());

		select(contextMenu(0), R.string.audio_context_menu_share);
		String text = sharedText();
		assertTrue(text, text.startsWith(app.getString(R.string.listening_to, rowTitle(0))));
	}

	@Test
	public void trackInfoShowsALiveStreamsStatusAndAnAssetsTags() throws Exception
	{
		open();
		// The live stream first: Robolectric shows a managed dialog again without preparing it anew
		int live = position(AudioItem.TrackType.LIVE_STREAM);
		if (live >= 0)
		{
			try (LoopbackServer server = new LoopbackServer(8000))
			{
				server.put("/7.html", "text/html", "<html><body>3,1,9,50,2,128,Now On Air</body></html>".getBytes("UTF-8"));
				select(contextMenu(live), R.string.audio_context_menu_track_info);
				host.runUntil(() -> infoDialog() != null);
				assertTrue(text(infoDialog(), R.id.title_text).endsWith("Now On Air"));
				assertTrue(text(infoDialog(), R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
			}
		}

		int asset = position(AudioItem.TrackType.ASSET);
		try (AssetFileDescriptor fd = app.getAssets().openFd(audio(asset)))
		{
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		}
		select(contextMenu(asset), R.string.audio_context_menu_track_info);
		host.runUntil(() -> infoDialog() != null && "An Artist".equals(text(infoDialog(), R.id.artist_text)));
		assertEquals(rowTitle(asset), text(infoDialog(), R.id.title_text));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundThroughThePermissions() throws Exception
	{
		open();
		int asset = position(AudioItem.TrackType.ASSET);
		int[] groups = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		writeSettings(AppOpsManager.MODE_ERRORED);
		for (int i = 0; i < 3; i++)
		{
			String before = Settings.System.getString(app.getContentResolver(), settings[i]);
			select(contextMenu(asset), groups[i]);
			if (i == 0)
			{
				// First the system screen for writing settings, then the storage permission
				((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				Intent settingsScreen = shadowOf(screen).getNextStartedActivity();
				assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.getAction());
				writeSettings(AppOpsManager.MODE_ALLOWED);
				shadowOf(screen).receiveResult(settingsScreen, Activity.RESULT_OK, null);
				assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
				shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
			}
			String setting = settings[i];
			host.runUntil(() -> !String.valueOf(before).equals(Settings.System.getString(app.getContentResolver(), setting)));
		}

		// A tablet has no phone, so no ringtone
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(find(contextMenu(asset), R.string.audio_context_menu_ringtone));
		assertNotNull(find(contextMenu(asset), R.string.audio_context_menu_alarm_sound));
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception
	{
		open();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void survivesRotationWithItsDialogAndListPosition() throws Exception
	{
		open();
		int asset = position(AudioItem.TrackType.ASSET);
		select(contextMenu(asset), R.string.audio_context_menu_track_info);
		host.runUntil(() -> infoDialog() != null);
		controller.recreate();
		screen = controller.get();
		host.runUntil(() -> infoDialog() != null && tracks().getAdapter() != null && tracks().getAdapter().getItemCount() > 0);
		assertEquals(rowTitle(asset), text(infoDialog(), R.id.title_text));
	}

	// Opens the screen from the launcher, as a person would
	private void open() throws Exception
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = launcher.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(index);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(name, intent.getComponent().getShortClassName().substring(1));
		controller = Robolectric.buildActivity(LauncherActivity.SCREENS[index].asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		host.runUntil(() -> tracks().getAdapter() != null && tracks().getAdapter().getItemCount() > 0
				&& tracks().getChildCount() > 0);
	}

	private void play(int position) throws Exception
	{
		tracks().findViewHolderForAdapterPosition(position).itemView.performClick();
		host.runUntil(() -> audio().isPlaying() && "0:10".equals(text(R.id.time_total)));
	}

	private AudioService audio()
	{
		return host.service(AudioService.class);
	}

	private RecyclerView tracks()
	{
		return screen.findViewById(R.id.recycler);
	}

	private String rowTitle(int position)
	{
		tracks().scrollToPosition(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((TextView) tracks().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
	}

	// The album's string array of that kind (files, titles, descriptions, types)
	private String[] array(String kind)
	{
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
	}

	// The row of the first track of that type as the screen lists it, -1 if the album has none
	private int position(AudioItem.TrackType type)
	{
		PlaylistAdapter adapter = (PlaylistAdapter) tracks().getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			if (adapter.getItem(i).type == type)
			{
				return i;
			}
		}
		return -1;
	}

	private String audio(int position)
	{
		return ((PlaylistAdapter) tracks().getAdapter()).getItem(position).uri;
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String shadowOfLatestToast()
	{
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	private Dialog infoDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
	}

	private Menu menu()
	{
		Menu menu = new PopupMenu(screen, tracks()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	// The context menu of a track's row, as a long press builds it
	private Menu contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		tracks().scrollToPosition(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		tracks().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private MenuItem find(Menu menu, int titleRes)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			if (app.getString(titleRes).equals(menu.getItem(i).getTitle().toString()))
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(Menu menu, int titleRes)
	{
		assertTrue(screen.onContextItemSelected(find(menu, titleRes)));
	}

	private void writeSettings(int mode)
	{
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	private String sharedText()
	{
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
