/*
 * Each test starts from an album whose manager has expanded its resource arrays into a saved
 * playlist, and from an AudioService bound with the START intent, given that playlist, set to
 * start at track 0 and told not to autoplay. Tests send the service's own play, pause, stop, next
 * and previous actions as intents. They then advance the main looper's clock so the shadowed
 * player prepares, plays and ends tracks of the lengths registered in MediaInfos. Every local
 * broadcast becomes one string in heard, so a test can compare the exact sequence of events.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service, started and bound with the intents the album screens send, playing album
 * 25 (Second tone and Third tone from the assets, Remote tone by its URL).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String PREFIX = "com.dev.app.talal.madah.";
	private static final String MANAGER = PREFIX + "Audio475025.PlaylistManager.action.";
	private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
	private static final String FILE = "Audio475025_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private ServiceController<Audio475025_PlaylistManager> managerController;
	private Audio475025_PlaylistManager manager;
	private ServiceController<AudioService> controller;
	private AudioService audio;
	private Playlist playlist;

	@Before
	public void albumAndScreen() throws Exception
	{
		// The tracks last 2000, 3000 and 4000 ms; the third is registered under its URL from the
		// album's file array.
		MediaInfos.addAsset("audio/tone_b.mp3", 2000);
		MediaInfos.addAsset("audio/tone_c.mp3", 3000);
		MediaInfos.add(app.getResources().getStringArray(R.array.Audio475025_track_files)[2], 4000);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String name = intent.getAction().substring((PREFIX + "broadcast.").length());
				String state = intent.getStringExtra(PREFIX + "extra.STATE");
				String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
				// A broadcast is recorded as its state, else its now-playing text, else its error,
				// else its seek position, and only otherwise as its action name, which is why
				// TRACK_CHANGED appears by name.
				heard.add(state != null ? state : text != null ? "text " + text : error != null ? "error " + error
						: intent.hasExtra(PREFIX + "extra.SEEK_POSITION")
								? "position " + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) : name);
			}
		}, filter);

		// The album's manager expands its arrays and saves the playlist, as the screen asks it to
		managerController = Robolectric.buildService(Audio475025_PlaylistManager.class).create();
		manager = managerController.get();
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(PREFIX + "Audio475025", "Audio475025/playlist");
		// A placeholder playlist is made current before EXPAND, which fills it from the arrays.
		Audio475025_PlaylistManager.setCurrentPlaylist(placeholder.build());
		// Calling onHandleIntent directly runs the expansion and the save on the test thread,
		// before the service is bound.
		manager.onHandleIntent(new Intent(MANAGER + "EXPAND")
				.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio475025_track_files)
				.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio475025_track_titles)
				.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio475025_track_descriptions)
				.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio475025_track_types)
				.putExtra(MANAGER_EXTRA + "FILENAME", FILE).putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
		playlist = Audio475025_PlaylistManager.getCurrentPlaylist();

		// The screen binds with the START intent and hands the service its playlist
		bind();
		audio.setPlaylist(playlist);
		// Start index and autoplay are set as a screen sets them before sending play.
		audio.startIndex = 0;
		audio.setAutoPlay(false);
	}

	@After
	public void destroy()
	{
		// Both services are destroyed so that nothing carries over into the next test.
		controller.destroy();
		managerController.destroy();
	}

	@Test
	public void playsAChosenTrackAndNamesItInTheNotification()
	{
		send(audio.getPlayAction(), 1);
		// Playing index 1 gives, in order: preparing, the track change, its text, then playing.
		assertEquals(List.of("Preparing", "TRACK_CHANGED", "text Third tone", "Playing"), heard);
		assertTrue(audio.isPrepared());
		assertEquals("Third tone", audio.getNowPlayingText());
		assertEquals("Third tone", audio.getCurrentItem().title);
		assertEquals(3000, audio.getDuration());
		// Asset tracks are played from the APK, not streamed.
		assertFalse(audio.isStreaming());
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals("Third tone", notification.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void pausesAndResumes()
	{
		send(audio.getPlayAction(), 0);
		idle(500);
		send(audio.getPauseAction());
		// The 5000 ms spent paused must not move the position from 500.
		idle(5000);
		assertEquals(AudioService.PlayerState.Paused, audio.getPlayerState());
		assertEquals(500, audio.getPosition());

		// The Play button sends the current track, which goes on where it was
		heard.clear();
		// Playing the current index resumes: only Playing is heard, and 500 + 1000 gives 1500.
		send(audio.getPlayAction(), playlist.getCurrentIndex());
		idle(1000);
		assertEquals(List.of("Playing"), heard);
		assertEquals(1500, audio.getPosition());
	}

	@Test
	public void stops()
	{
		send(audio.getPlayAction(), 0);
		send(audio.getStopAction());
		idle(5000);
		assertEquals("Stopped", heard.get(heard.size() - 1));
		assertTrue(audio.isStopped());
		assertNull(audio.getCurrentItem());
		// After a stop, position and duration both read -1.
		assertEquals(-1, audio.getPosition());
		assertEquals(-1, audio.getDuration());
		ShadowService service = shadowOf(controller.get());
		assertTrue(service.isForegroundStopped());
		assertTrue(service.getNotificationShouldRemoved());
	}

	@Test
	public void goesToTheNextAndPreviousTrack()
	{
		send(audio.getPlayAction(), 0);
		send(audio.getNextAction());
		assertEquals("Third tone", audio.getNowPlayingText());
		assertTrue(audio.isPlaying());
		send(audio.getPrevAction());
		assertEquals("Second tone", audio.getNowPlayingText());
		assertTrue(audio.isPlaying());

		// Before the first track there is none to go to, unless all tracks repeat
		heard.clear();
		send(audio.getPrevAction());
		// With repeat off, previous on the first track does nothing and sends no broadcast.
		assertEquals(List.of(), heard);
		audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(audio.getPrevAction());
		// With all tracks repeating, previous from index 0 wraps to the last track.
		assertEquals("Remote tone", audio.getNowPlayingText());
	}

	@Test
	public void seeks()
	{
		send(audio.getPlayAction(), 1);
		heard.clear();
		// A seek to 2500 in the 3000 ms track leaves 500 ms, so after idle(500) the next track is
		// playing.
		audio.seekTo(2500);
		idle(0);
		assertEquals(List.of("position 2500"), heard);
		assertEquals(2500, audio.getPosition());
		idle(500);
		assertEquals("Remote tone", audio.getNowPlayingText());
	}

	@Test
	public void atTheEndOfATrackGoesOnRepeatsOrStopsAsTheModesSay()
	{
		send(audio.getPlayAction(), 0);
		// Second tone lasts 2000 ms, so it has ended and Third tone is playing.
		idle(2000);
		assertEquals("Third tone", audio.getNowPlayingText());

		audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		heard.clear();
		idle(3000);
		// One-track repeat replays Third tone after its 3000 ms, with the full preparing sequence
		// again.
		assertEquals(List.of("Preparing", "TRACK_CHANGED", "text Third tone", "Playing"), heard);

		audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Third tone's 3000 ms plus Remote tone's 4000 ms bring the playlist back round to index
		// 0.
		idle(3000 + 4000);
		assertEquals("Second tone", audio.getNowPlayingText());
		assertEquals(0, playlist.getCurrentIndex());

		audio.setRepeatMode(Playlist.RepeatMode.OFF);
		send(audio.getPlayAction(), 2);
		idle(4000);
		// With repeat off, the last track ends in a stop, and the index stays at 2.
		assertTrue(audio.isStopped());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBePlayedEndsInAnErrorAndTheServiceGoesOn() throws Exception
	{
		// An asset that isn't there
		playlist.folder = "missing";
		send(audio.getPlayAction(), 0);
		assertEquals(List.of("Preparing", "TRACK_CHANGED", "text Second tone", "Stopped", "error Unable to play Second tone"), heard);
		assertTrue(audio.isStopped());

		// A decoder error while playing
		playlist.folder = "";
		// The shadowed player fails 1000 ms into Third tone.
		MediaInfos.addAsset("audio/tone_c.mp3", 3000).scheduleErrorAtOffset(1000, 1, 0);
		send(audio.getPlayAction(), 1);
		heard.clear();
		idle(1000);
		assertEquals(List.of("Stopped", "error Unable to play Third tone"), heard);

		// After the errors, a new play still starts.
		send(audio.getPlayAction(), 0);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void aPlaylistReloadedByItsManagerReplacesTheOneThatPlaysAndKeepsTheTrack()
	{
		send(audio.getPlayAction(), 1);
		// The playing playlist is shuffled: its current track comes first
		playlist.shuffle();
		heard.clear();
		// Loading the saved file replaces the shuffled playlist with one in file order, keeping
		// Third tone at index 1 and sending no broadcast.
		manager.onHandleIntent(Audio475025_PlaylistManager.createLoadIntent(app, FILE));
		idle(0);
		Playlist loaded = audio.getPlaylist();
		assertNotSame(playlist, loaded);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("Third tone", loaded.getCurrentItem().title);
		assertEquals(List.of(), heard);
		idle(3000);
		// The next track follows the loaded file order.
		assertEquals("Remote tone", audio.getNowPlayingText());
	}

	@Test
	public void aDownloadedTrackPlaysOnceItsManagerHasLoadedThePlaylist()
	{
		// The "Download and play" intent, sent when the download ends, starts a service with no playlist
		controller.destroy();
		bind();
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 2).putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio475025_PlaylistManager.getActionPrefix())
				.putExtra(PREFIX + "extra.TITLE", "Remote tone")
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio475025_PlaylistManager.createLoadIntent(app, FILE), 0));
		// Without a playlist the service starts the manager's load intent from the PendingIntent,
		// which the test then takes.
		controller.withIntent(play).startCommand(0, 1);
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(Audio475025_PlaylistManager.class.getName(), load.getComponent().getClassName());

		// Running the load gives the service its playlist, and track 2 then plays by streaming.
		manager.onHandleIntent(load);
		idle(0);
		assertEquals(playlist.id, audio.getPlaylist().id);
		assertEquals("Remote tone", audio.getNowPlayingText());
		assertTrue(audio.isPlaying());
		assertTrue(audio.isStreaming());
	}

	// Binds as a screen does, with the START intent
	private void bind()
	{
		Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The binder's serviceRef gives the service instance that the tests call.
		audio = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
	}

	// Sends what a screen's button sends: the action the service names, with the track to play
	private void send(String action, int... trackIndex)
	{
		Intent intent = new Intent(action, null, app, audio.getClass());
		// Pause, stop, next and previous are sent without a track index.
		if (trackIndex.length > 0)
		{
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex[0]).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		}
		controller.withIntent(intent).startCommand(0, 1);
		// idle(0) runs the work that the command posted to the main looper.
		idle(0);
	}

	// The decoder prepares, plays and ends tracks as the main looper's clock goes on
	private static void idle(int millis)
	{
		// idleFor moves the main looper's clock forward, which moves the shadowed player's
		// playback along with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
