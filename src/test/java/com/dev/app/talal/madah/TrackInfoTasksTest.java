/*
 * Runs the three track-info tasks as a screen does and records each listener call as a line of
 * text, so one assertion can check both the order and the content of calls. The live-stream task
 * reads a status page from a local HTTP server. It reports listener counts, bitrate and title, or
 * an error code followed by a null result. The asset and stream tag tasks read artist, album and
 * year through the shadow metadata retriever, which answers only for data sources registered
 * beforehand. A cancelled task must deliver nothing.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	/** What the tasks hand to their listeners, one line a call. */
	private final List<String> calls = new ArrayList<>();

	/**
	 * The loaded line lists the status fields in the order they appear on the status page, so the
	 * expected strings can be compared with the page body directly.
	 */
	private final InfoLoadTask.ResultListener statusListener = new InfoLoadTask.ResultListener()
	{
		@Override
		public void onLoaded(LoadResult r)
		{
			calls.add(r == null ? "loaded null" : "loaded " + r.currentListeners + "," + r.online + "," + r.peakListeners + ","
				+ r.maxListeners + "," + r.uniqueListeners + "," + r.bitrate + "," + r.getSongTitle());
		}

		@Override
		public void onError(String url, int code)
		{
			calls.add("error " + url + " " + code);
		}
	};

	private final TrackInfoCallback tagsCallback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfo(TrackInfo info)
		{
			calls.add(info == null ? "info null" : "info " + info.artist + "/" + info.album + "/" + info.year);
		}
	};

	/** Runs the task as a screen does and delivers its result on the main thread. */
	@SafeVarargs
	private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception
	{
		// get blocks until the background work ends and rethrows any failure from it; the finally
		// block idles the main looper anyway, so the result or error callback is still delivered.
		task.execute(params);
		try
		{
			task.get();
		}
		finally
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static File taggedTrack() throws Exception
	{
		return new File(TrackInfoTasksTest.class.getResource("/tagged.mp3").toURI());
	}

	/**
	 * The shadow matches tags by data source, so a task sees them only if it opens the same
	 * descriptor range or the same URL string.
	 */
	private static void addTags(DataSource source)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
	}

	@Test
	public void liveStreamStatusReachesTheListener() throws Exception
	{
		try (LoopbackServer server = new LoopbackServer())
		{
			// The status page sits at /7.html on the server root even though the task is given the
			// stream URL /;stream.mp3, so the task must work out the status address from the
			// stream URL.
			server.put("/7.html", "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,30,100,9,128,Band &amp; Singer - Song, Live</body></html>").getBytes("UTF-8"));

			run(new InfoLoadTask(statusListener), server.url("/;stream.mp3"));
		}

		// Markup is stripped and &amp; becomes &, and splitting stops after the sixth comma, so
		// "Song, Live" stays part of the title.
		assertEquals("[loaded 12,1,30,100,9,128,Band & Singer - Song, Live]", calls.toString());
	}

	@Test
	public void statusFailuresGiveOnErrorWithTheirCodeThenNoResult() throws Exception
	{
		String stopped;
		try (LoopbackServer server = new LoopbackServer())
		{
			String notShoutcast = server.url("/live");
			run(new InfoLoadTask(statusListener), notShoutcast);
			// A server without a status page gives code -1, and every error is followed by a null
			// result.
			assertEquals("[error " + notShoutcast + " -1, loaded null]", calls.toString());

			// A status page whose body is not the comma list also gives -1.
			server.put("/7.html", "text/html", "<html><body>Server busy</body></html>".getBytes("UTF-8"));
			calls.clear();
			run(new InfoLoadTask(statusListener), notShoutcast);
			assertEquals("[error " + notShoutcast + " -1, loaded null]", calls.toString());

			// This URL is taken while the server runs but used after it is closed, so the
			// connection fails and the code is -2.
			stopped = server.url("/live");
		}
		calls.clear();
		run(new InfoLoadTask(statusListener), stopped);
		assertEquals("[error " + stopped + " -2, loaded null]", calls.toString());

		calls.clear();
		// A string that is not a URL gives -3 and is echoed back unchanged in the error.
		run(new InfoLoadTask(statusListener), "no url");
		assertEquals("[error no url -3, loaded null]", calls.toString());
	}

	@Test
	public void assetTrackTagsReachTheCallback() throws Exception
	{
		File track = taggedTrack();
		// The descriptor covers the whole file from offset 0, and the same start and length build
		// the data source the tags are keyed by.
		AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, track.length());
		addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));

		run(new AssetInfoTask(tagsCallback), fd);

		assertEquals("[info Test Artist/Test Album/2020]", calls.toString());
		// After the task ends, the descriptor is no longer valid, so the asset task closes the
		// descriptor it is handed.
		assertFalse(fd.getFileDescriptor().valid());
	}

	@Test
	public void remoteTrackTagsReachTheCallbackAndAnUnreadableTrackGivesNull() throws Exception
	{
		try (LoopbackServer server = new LoopbackServer())
		{
			String url = server.put("/tagged.mp3", "audio/mpeg", Files.readAllBytes(taggedTrack().toPath()));
			addTags(DataSource.toDataSource(url));
			String broken = server.url("/broken.mp3");
			// Reading the broken URL throws in the shadow retriever, and the stream task turns
			// that into a null info rather than a failure.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

			run(new StreamInfoTask(tagsCallback), url);
			run(new StreamInfoTask(tagsCallback), broken);
		}

		assertEquals("[info Test Artist/Test Album/2020, info null]", calls.toString());
	}

	@Test
	public void aCancelledTaskCallsNothing() throws Exception
	{
		String url = "http://127.0.0.1/tagged.mp3";
		// No server runs at this address; the shadow retriever answers from the registered tags,
		// so the background work still succeeds.
		addTags(DataSource.toDataSource(url));
		StreamInfoTask task = new StreamInfoTask(tagsCallback);

		task.execute(url);
		task.get();
		// Cancelled after the work is done but before the result reaches the main thread.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();

		// The task counts as finished even though it was cancelled, yet calls stays empty because
		// a cancelled result is dropped before it reaches the callback.
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertEquals("[]", calls.toString());
	}
}
