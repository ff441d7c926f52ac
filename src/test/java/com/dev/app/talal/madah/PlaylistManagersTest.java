/*
 * Drives each album's playlist manager service, found by name as Audio4750<nn>_PlaylistManager,
 * with the action intents a screen would send, and checks the broadcasts it answers with. open
 * builds the manager and registers a local receiver that writes each broadcast's short name, with
 * its status extra if any, into heard. send starts one command, then idles the worker looper and
 * the main looper, so every broadcast is in heard before the asserts read it. The manager's static
 * methods are reached by reflection through call, so one test body covers every album. prefix,
 * file and res derive from album, which open sets, so open must run first.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers, started with the intents the album screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Album numbers under test; each one names a manager class, an action prefix, a playlist file
	 * and four resource arrays through the helpers below.
	 */
	private static final String[] ALBUMS = {"24", "25", "26", "27", "30", "32", "34", "35", "36", "37", "38", "39"};
	/**
	 * Extra keys share this prefix for every album, unlike the action names, which carry the album
	 * number.
	 */
	private static final String EXTRA = "com.dev.app.talal.madah.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts heard since the last clear, in delivery order, as "NAME" or "NAME STATUS".
	 */
	private final List<String> heard = new ArrayList<>();
	private String album;
	private ServiceController<? extends IntentService> manager;

	@Before
	public void folder() throws Exception
	{
		// Album 24's folder row lists this folder on external storage
		File folder = new File(Environment.getExternalStorageDirectory(), "Music/Madah");
		folder.mkdirs();
		// b is created before a, yet the tests expect a first, and .hidden must not be listed at
		// all.
		for (String name : new String[] {"b.mp3", "a.mp3", ".hidden"})
		{
			new FileOutputStream(new File(folder, name)).close();
		}
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsAlbum() throws Exception
	{
		for (String nn : ALBUMS)
		{
			open(nn);
			// The placeholder must be current before EXPAND; its name survives expansion, as the
			// name assert below shows.
			call("setCurrentPlaylist", placeholder());
			send(expandIntent());
			assertEquals(nn, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
			Playlist expanded = (Playlist) call("getCurrentPlaylist");
			// Album 24 gets one more track: its folder row gives way to the two listed files, a
			// and b, a net gain of one.
			int tracks = app.getResources().getStringArray(res("files")).length + ("24".equals(nn) ? 1 : 0);
			assertEquals(nn, tracks, expanded.size());
			assertEquals("Audio4750" + nn + "/playlist", expanded.name);
			assertEquals(nn, PlaylistStatus.SAVED, call("getStatus"));

			// Clearing the current playlist makes LOAD's result come from the saved file, not from
			// memory.
			call("setCurrentPlaylist", (Playlist) null);
			heard.clear();
			// 86400000 ms is one day, so the file just saved counts as fresh.
			send(action("LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
			assertEquals(nn, List.of("PLAYLIST_LOADED"), heard);
			assertTrue(nn, expanded.hasSameTracks((Playlist) call("getCurrentPlaylist")));
		}
	}

	@Test
	public void expandingAlbum24ListsItsFolderAndARunningServiceKeepsItsTrack() throws Exception
	{
		open("24");
		call("setCurrentPlaylist", placeholder());
		send(expandIntent());
		Playlist playlist = Audio475024_PlaylistManager.getCurrentPlaylist();
		File folder = new File(Environment.getExternalStorageDirectory(), "Music/Madah");
		// Album 24's expansion gives an asset, a live stream, then the folder's files in name
		// order.
		assertEquals("First tone", playlist.getItem(0).title);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(1).type.isLiveStream());
		assertEquals("a", playlist.getItem(2).title);
		assertEquals(new File(folder, "b.mp3").getAbsolutePath(), playlist.getUri(3));
		assertEquals(AudioItem.TrackType.FILE, playlist.getItem(3).type);
		assertEquals("A track of the Madah folder", playlist.getItem(3).description);

		// The service plays the saved playlist's fourth track; a reload in another order keeps it
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
		service.get().setPlaylist(playlist);
		playlist.setCurrentIndex(3);
		// Shuffling puts the current track b first, so the in-memory order now differs from the
		// saved one.
		playlist.shuffle();
		heard.clear();
		// Even with a max age of 0 the load goes ahead, as the asserts below show, unlike the 1 ms
		// case in loadTellsWhyNothingWasLoaded.
		send(action("LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		Playlist loaded = service.get().getPlaylist();
		// The running service takes the loaded playlist, a new object, and keeps b current at its
		// saved index 3.
		assertSame(Audio475024_PlaylistManager.getCurrentPlaylist(), loaded);
		assertNotSame(playlist, loaded);
		assertEquals("b", loaded.getCurrentItem().title);
		assertEquals(3, loaded.getCurrentIndex());
		// This service was built here, not through a Host, so it is destroyed here.
		service.destroy();
	}

	@Test
	public void loadTellsWhyNothingWasLoaded() throws Exception
	{
		open("38");
		// Nothing has been saved for album 38 yet, so the load reports NOT_FOUND.
		send(action("LOAD").putExtra(EXTRA + "FILENAME", file()));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

		call("setCurrentPlaylist", placeholder());
		send(action("SAVE").putExtra(EXTRA + "FILENAME", file()));
		// The 5 ms sleep makes the file older than the 1 ms max age below, which yields STALE.
		Thread.sleep(5);
		heard.clear();
		send(action("LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		// An empty file name makes the load fail with ERROR_LOADING.
		send(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
		// With no current playlist there is nothing to save, hence ERROR_SAVING.
		call("setCurrentPlaylist", (Playlist) null);
		send(action("SAVE").putExtra(EXTRA + "FILENAME", file()));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), heard);
		// The status is kept where readStatus finds it from the context, and the errors leave no
		// load or expansion running.
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio475038_PlaylistManager.readStatus(app));
		assertFalse(Audio475038_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void cancelStopsAnExpansionThatHasNotEnded() throws Exception
	{
		for (String nn : ALBUMS)
		{
			open(nn);
			Playlist placeholder = placeholder();
			call("setCurrentPlaylist", placeholder);
			IntentService service = manager.get();
			// Pausing the worker looper keeps EXPAND queued, so CANCEL arrives before the
			// expansion starts.
			shadowOf(worker(service)).pause();
			manager.withIntent(expandIntent()).startCommand(0, 1);
			manager.withIntent(action("CANCEL")).startCommand(0, 2);
			shadowOf(worker(service)).unPause();
			idle(service);
			// Only the cancel error is heard: no EXPANDED or SAVED, the placeholder stays current,
			// and no file is written.
			assertEquals(nn, List.of("ERROR CANCELLED_EXPANDING"), heard);
			assertEquals(nn, PlaylistStatus.CANCELLED_EXPANDING, call("getStatus"));
			assertSame(nn, placeholder, call("getCurrentPlaylist"));
			assertFalse(nn, new File(app.getFilesDir(), file()).exists());
		}
	}

	// The empty playlist a screen hands its manager before asking it to expand the album
	private Playlist placeholder()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = "Audio4750" + album + "/playlist";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.id = "com.dev.app.talal.madah.Audio4750" + album;
		return expander.build();
	}

	private Intent expandIntent()
	{
		// SAVE_AFTER_EXPANDING makes the manager save right after expanding, which brings
		// PLAYLIST_SAVED.
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", res("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", res("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("types"))
				.putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void open(String nn) throws Exception
	{
		album = nn;
		heard.clear();
		// asSubclass throws ClassCastException if the class found by name is not an IntentService.
		Class<? extends IntentService> type = Class.forName("com.dev.app.talal.madah.Audio4750" + nn + "_PlaylistManager")
				.asSubclass(IntentService.class);
		manager = Robolectric.buildService(type).create();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(prefix() + "broadcast." + name);
		}
		// An intent matches only if every category it carries is in the filter, so broadcasts that
		// carry the default category still get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers from earlier open calls stay registered, but their filters name other albums'
		// actions, so only this album's broadcasts reach heard.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Strips the prefix plus "broadcast.", leaving for example PLAYLIST_LOADED.
				String name = intent.getAction().substring(prefix().length() + "broadcast.".length());
				heard.add(status == null ? name : name + " " + status);
			}
		}, filter);
	}

	private void send(Intent intent) throws Exception
	{
		manager.withIntent(intent).startCommand(0, 1);
		idle(manager.get());
	}

	// Waits for the worker thread to handle what was sent, then delivers the broadcasts
	private static void idle(IntentService service) throws Exception
	{
		// The worker idle runs onHandleIntent for the queued intents; the main idle then delivers
		// the local broadcasts they posted.
		shadowOf(worker(service)).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Looper worker(IntentService service) throws Exception
	{
		// IntentService keeps its worker looper in this private field, so reflection is the only
		// way to reach it.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		return (Looper) field.get(service);
	}

	// Calls the manager's static method of that name; getStatus and readStatus are the same
	private Object call(String method, Object... args) throws Exception
	{
		// The methods are static, so invoke gets a null target.
		Class<?> type = manager.get().getClass();
		for (Method m : type.getDeclaredMethods())
		{
			// The first name match in getDeclaredMethods order wins; getStatus also accepts
			// readStatus.
			if (m.getName().equals(method) || method.equals("getStatus") && m.getName().equals("readStatus"))
			{
				m.setAccessible(true);
				// A method whose only parameter is a ContextWrapper gets the application; any
				// other gets args, so call("setCurrentPlaylist", (Playlist) null) passes an array
				// holding one null.
				return m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == ContextWrapper.class
						? m.invoke(null, app) : m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private Intent action(String name)
	{
		return new Intent(prefix() + "action." + name);
	}

	private String prefix()
	{
		// For album 24 this gives com.dev.app.talal.madah.Audio475024.PlaylistManager., to which
		// action. or broadcast. is appended.
		return "com.dev.app.talal.madah.Audio4750" + album + ".PlaylistManager.";
	}

	private String file()
	{
		// For album 24 this is Audio475024_playlist.json.
		return "Audio4750" + album + "_playlist.json";
	}

	private int res(String array)
	{
		// For album 24 and "files" this looks up Audio475024_track_files; getIdentifier returns 0
		// when no such array exists.
		return app.getResources().getIdentifier("Audio4750" + album + "_track_" + array, "array", app.getPackageName());
	}
}
