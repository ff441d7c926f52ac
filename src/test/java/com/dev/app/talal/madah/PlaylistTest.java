/*
 * Builds three-track playlists and checks how next, previous and shuffle move the current index
 * under each repeat and shuffle mode, by the index and titles they leave behind.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dev.app.talal.madah.Playlist.AdvanceReason;
import com.dev.app.talal.madah.Playlist.RepeatMode;
import com.dev.app.talal.madah.Playlist.ShuffleMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** How a playlist moves between its tracks under the repeat and shuffle modes. */
public class PlaylistTest
{
	private static Playlist threeTracks(RepeatMode repeat)
	{
		// Tracks A, B and C sit at indexes 0 to 2, all assets, with empty descriptions.
		Playlist playlist = new Playlist.PlaylistExpander("id", "name")
				.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
						new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
				.build();
		playlist.repeatMode = repeat;
		return playlist;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist off = threeTracks(RepeatMode.OFF);
		// The first next of a fresh playlist lands on index 0, and previous from there returns
		// false.
		assertTrue(off.next(AdvanceReason.AUTOMATIC));
		assertEquals(0, off.getCurrentIndex());
		assertFalse(off.previous());
		off.setCurrentIndex(2);
		// Under OFF, next from the last track returns false and leaves the index at 2.
		assertFalse(off.next(AdvanceReason.MANUAL));
		assertEquals(2, off.getCurrentIndex());

		Playlist one = threeTracks(RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats track 1 on an automatic advance, but a manual next moves on to 2.
		assertTrue(one.next(AdvanceReason.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		Playlist all = threeTracks(RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps 2 to 0 on next and 0 back to 2 on previous.
		assertTrue(all.next(AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsEveryTrackAndTheCurrentOneFirst()
	{
		Playlist playlist = threeTracks(RepeatMode.ALL_TRACKS);
		Playlist before = threeTracks(RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		assertEquals("C", playlist.getCurrentItem().title);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(3, titles(playlist).size());

		// Starting over in shuffle mode deals a new order of the same tracks
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(titles(before), titles(playlist));
	}

	private static Set<String> titles(Playlist playlist)
	{
		// A set ignores order, so equal sets mean the same tracks in any order; a size of 3 shows
		// that none went missing.
		Set<String> titles = new HashSet<>();
		for (int i = 0; i < playlist.size(); i++)
		{
			titles.add(playlist.getItem(i).title);
		}
		return titles;
	}
}
