/*
 * Drives each album screen the launcher lists through the same user jobs: listing its tracks,
 * refreshing, showing track info, playing, pausing, skipping, seeking, switching shuffle and
 * repeat, and going up. The parameters come from the base class's screens list, and each test
 * builds its own screen with open() before touching views, menus or the player. Every test waits
 * on host.runUntil conditions rather than fixed delays, because playback, refreshes and info
 * dialogs finish later than the tap that starts them.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The jobs every album screen does, run over every screen the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest extends ScreenTestBase
{
	/**
	 * The name pattern uses the second value of each parameter row, so each test run is labelled
	 * with the screen's name rather than its index.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> screens()
	{
		return screens(false);
	}

	public ScreensTest(int index, String name)
	{
		super(index, name);
	}

	@Test
	public void listsTheAlbumsTracksAndRefreshesAnExpandableOne() throws Exception
	{
		open();
		// titles and types are parallel arrays read from the screen's own resources, so the
		// expected counts come from the same data the screen lists.
		String[] titles = array("titles");
		String[] types = array("types");
		assertEquals(titles[0], rowTitle(0));
		int folders = 0;
		for (String type : types)
		{
			folders += "folder".equals(type) ? 1 : 0;
		}
		// The adapter holds one row per title plus one extra row for each "folder" entry; for
		// example, 5 titles with 2 folders give 7 rows.
		assertEquals(titles.length + folders, tracks().getAdapter().getItemCount());

		// The count is copied into a new variable because folders is changed in the loop and so
		// cannot be read inside the lambda below.
		int listed = titles.length + folders;
		if (folders > 0)
		{
			// An empty mp3 dropped into the Music/Madah folder on external storage should appear
			// as exactly one new row once the refresh menu item runs.
			new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Music/Madah/c.mp3")).close();
			assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
			host.runUntil(() -> tracks().getAdapter().getItemCount() == listed + 1);
		}
		// A playlist that its manager builds is saved under the app's files
		if (folders > 0 || screen instanceof AlbumActivity)
		{
			// The playlist file is named after the screen class, so each screen writes its own
			// file, for example AlbumActivity_playlist.json.
			host.runUntil(() -> new File(app.getFilesDir(), screen.getClass().getSimpleName() + "_playlist.json").exists());
		}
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
				// The status line's fields, in order, become current, online, peak, max and unique
				// listener counts, then bitrate and song title, so 128 is the bitrate and "Now On
				// Air" is the title.
				server.put("/7.html", "text/html", "<html><body>3,1,9,50,2,128,Now On Air</body></html>".getBytes("UTF-8"));
				select(contextMenu(live), R.string.audio_context_menu_track_info);
				host.runUntil(() -> infoDialog() != null);
				assertTrue(text(infoDialog(), R.id.title_text).endsWith("Now On Air"));
				assertTrue(text(infoDialog(), R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
			}
		}

		// Unlike the live stream, the asset position is not checked for -1, so every listed screen
		// must contain at least one asset track.
		int asset = position(AudioItem.TrackType.ASSET);
		// The shadow retriever returns tags only for the exact data source registered here, so the
		// info task must open the asset the same way MediaInfos.asset does.
		ShadowMediaMetadataRetriever.addMetadata(MediaInfos.asset(audio(asset)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		select(contextMenu(asset), R.string.audio_context_menu_track_info);
		host.runUntil(() -> infoDialog() != null && "An Artist".equals(text(infoDialog(), R.id.artist_text)));
		assertEquals(rowTitle(asset), text(infoDialog(), R.id.title_text));
	}

	@Test
	public void tapToPlayThenPauseAndPlay() throws Exception
	{
		open();
		play(1);
		// While a track plays, the pause button is the visible control; after pausing, the play
		// button replaces it.
		host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		click(R.id.pause);
		host.runUntil(() -> audio().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		click(R.id.play);
		// Resuming must keep the playlist on track 1 instead of starting again from the top.
		host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception
	{
		open();
		play(0);
		// The total time shows as m:ss, and the seek bar's maximum equals the track length in
		// milliseconds.
		host.runUntil(() -> "0:10".equals(text(R.id.time_total)));
		assertEquals(rowTitle(0), text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void previousNextAndSeek() throws Exception
	{
		open();
		play(0);
		click(R.id.next);
		host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
		click(R.id.prev);
		host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Passing fromUser as true makes the listener treat the change as a user seek; 4000 ms
		// shows as "0:04".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.runUntil(() -> audio().getPosition() >= 4000);
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsShowTheModesAndLastAcrossARestart() throws Exception
	{
		open();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), shadowOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), shadowOfLatestToast());

		// The first screen is fully torn down, so any mode seen after open() must have outlived
		// that activity.
		controller.pause().stop().destroy();
		controller = null;
		open();
		// One more tap moves repeat on from "current song" to "all songs", which shows the earlier
		// mode was restored rather than reset.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), shadowOfLatestToast());
		play(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception
	{
		open();
		// The home button both starts the launcher and finishes this screen, so up does not leave
		// the album on the back stack.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
