/*
 * Drives AudioCacheService under Robolectric against a LoopbackServer. It covers downloads started
 * by intent or through the bound service, cancelling, failures, going offline, deleting by intent,
 * and cache maps that are saved to named .dat files and read back after a simulated process
 * restart. The saved list collects the FILENAME of every SAVED broadcast, so a test can wait until
 * a map file has been written. endProcess resets the static registry of cache maps after each test
 * and inside restart, so no map carries over from one run to the next.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.talal.madah.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Actions such as DOWNLOAD and DELETE, and extras such as FROM_URI, are built by appending to
	 * these prefixes.
	 */
	private static final String ACTION = "com.dev.app.talal.madah.AudioCache.action.";
	private static final String EXTRA = "com.dev.app.talal.madah.extra.";

	private Application app;
	private LoopbackServer server;
	private Host host;
	/** The cache files saved. */
	private final List<String> saved = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		host = new Host();
		server = new LoopbackServer();
		// The receiver is registered before each test, so every save the service makes is
		// recorded.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				saved.add(intent.getStringExtra(EXTRA + "FILENAME"));
			}
		}, filter("com.dev.app.talal.madah.AudioCacheSaver.broadcast.SAVED"));
	}

	@After
	public void tearDown() throws Exception
	{
		server.close();
		host.close();
		// The map registry is static, so without this a map from one test would be seen by the
		// next.
		endProcess();
	}

	/** The registry of cache maps lives as long as the process. */
	private static void endProcess()
	{
		for (String name : new String[] { "audio_cache.dat", "Audio475024_cache.dat", "other_cache.dat" })
		{
			// Each file name that any test uses is reset with null.
			AudioCacheService.putCacheMap(name, null);
		}
	}

	private static IntentFilter filter(String action)
	{
		IntentFilter filter = new IntentFilter(action);
		// With the default category in the filter, broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Binds the cache service as the screens do. */
	private AudioCacheService bind()
	{
		// onBind returns a ServiceBinder, and its serviceRef gives the service instance that the
		// tests call.
		ServiceBinder binder = (ServiceBinder) host.service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class));
		return (AudioCacheService) binder.serviceRef.get();
	}

	private static byte[] body(int size)
	{
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++)
		{
			// The bytes run 0 to 255 and wrap (i = 300 gives 44), so a shifted or reordered copy
			// fails the comparison.
			body[i] = (byte) i;
		}
		return body;
	}

	private Notification downloadNotification()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
	}

	private boolean progressShown()
	{
		Notification notification = downloadNotification();
		// The notification may exist before any data arrives; a progress above 0 shows that bytes
		// have been read.
		return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
	}

	@Test
	public void downloadIntentCachesTheTrackAndPlaysIt() throws Exception
	{
		byte[] body = body(64 * 1024);
		// The returned latch holds back the rest of the body, so the download can be observed
		// halfway.
		CountDownLatch rest = server.putHeld("/a.mp3", "audio/mpeg", body);
		String url = server.url("/a.mp3");
		// The autoplay PendingIntent is a broadcast, so its sending shows up among the app's
		// broadcast intents.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play));

		host.runUntil(this::progressShown);
		assertEquals(body.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// While the body is held, the autoplay intent must not have been sent yet.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		rest.countDown();
		AudioCacheService service = host.service(AudioCacheService.class);
		host.runUntil(() -> service.isCached(url));
		assertArrayEquals(body, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The download notification is removed once the track is cached.
		assertNull(downloadNotification());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		CountDownLatch rest = server.putHeld("/b.mp3", "audio/mpeg", body(64 * 1024));
		String url = server.url("/b.mp3");
		AudioCacheService service = bind();
		assertTrue(service.queueDownload(url));
		host.runUntil(this::progressShown);

		service.cancelDownload(url);
		host.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		// The body is released only after the cancel, so the download was still running when it
		// was cancelled.
		rest.countDown();
		host.runUntil(() -> service.getCacheItem(url).state == CacheState.CANCELLED);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getCachePath(url)).exists());
		assertNull(downloadNotification());
	}

	@Test
	public void failedDownloadsEndInErrorAndTheServiceGoesOn() throws Exception
	{
		List<String> errors = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent.getStringExtra(EXTRA + "FILE"));
			}
		}, filter("com.dev.app.talal.madah.AudioCache.broadcast.ERROR"));
		LoopbackServer gone = new LoopbackServer();
		String goneUrl = gone.url("/c.mp3");
		gone.close();
		String page = server.put("/page.html", "text/html", "<html></html>".getBytes());
		String good = server.put("/d.mp3", "audio/mpeg", body(1000));
		AudioCacheService service = bind();

		// The three sources fail in different ways: a 404 path, an HTML page, and a server that
		// has been closed. Each must end in ERROR and leave no file behind.
		for (String url : new String[] { server.url("/missing.mp3"), page, goneUrl })
		{
			assertTrue(service.queueDownload(url));
			host.runUntil(() -> service.getCacheItem(url).state == CacheState.ERROR);
			assertFalse(new File(service.getCachePath(url)).exists());
		}
		// A good download after the failures shows that the service keeps working.
		assertTrue(service.queueDownload(good));
		host.runUntil(() -> service.isCached(good));
		assertEquals(3, errors.size());
		// Only the first two messages are checked for their cause: the status code and the wrong
		// content type.
		assertTrue(errors.get(0), errors.get(0).contains("404"));
		assertTrue(errors.get(1), errors.get(1).contains("text/html"));

		// Offline, nothing is downloaded and the download notification goes; a cached file is still deleted
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network stands for being offline; the old one is restored at the end.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.download(server.url("/e.mp3"), false, false, null));
		assertNull(downloadNotification());
		assertTrue(service.deleteCachedFile(good));
		host.runUntil(() -> !service.isCached(good));
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	@Test
	public void deleteIntentRemovesTheDownloadedFile() throws Exception
	{
		String url = server.put("/f.mp3", "audio/mpeg", body(1000));
		AudioCacheService service = bind();
		service.queueDownload(url);
		host.runUntil(() -> service.isCached(url));
		String path = service.getCachePath(url);

		app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
		host.runUntil(() -> !service.isCached(url));
		assertFalse(new File(path).exists());
		// After the delete the item stays in the map, back in READY.
		assertEquals(CacheState.READY, service.getCacheItem(url).state);
	}

	/**
	 * Stops the cache service, waiting for the save of fileSaved if it has one, and binds it again
	 * in a new process as a screen that uses the shared cache file does.
	 */
	private AudioCacheService restart(String fileSaved) throws Exception
	{
		// Cleared so that only saves made during this stop count.
		saved.clear();
		host.stop(AudioCacheService.class);
		// A null fileSaved skips the wait.
		host.runUntil(() -> fileSaved == null || saved.contains(fileSaved));
		endProcess();
		AudioCacheService service = bind();
		service.setCurrentFile("audio_cache.dat");
		return service;
	}

	@Test
	public void savedMapIsPreloadedAfterARestart() throws Exception
	{
		String url = server.put("/g.mp3", "audio/mpeg", body(1000));
		File screenFile = app.getFileStreamPath("Audio475024_cache.dat");
		AudioCacheService service = bind();
		service.setCurrentFile("Audio475024_cache.dat");
		service.queueDownload(url);
		// Waits for both the file and the save of the screen's map file.
		host.runUntil(() -> service.isCached(url) && saved.contains("Audio475024_cache.dat"));

		// The screen's own file is merged into the shared one, then deleted
		AudioCacheService merged = restart(null);
		// Preloading the screen's file into the shared map brings back the cached entry and
		// removes that file.
		merged.preload("Audio475024_cache.dat");
		host.runUntil(() -> merged.isCached(url) && !screenFile.exists());
		assertTrue(new File(merged.getCachePath(url)).exists());

		// The second restart waits for the shared file's save, so the entry is now read from
		// audio_cache.dat alone.
		AudioCacheService loaded = restart("audio_cache.dat");
		loaded.preload("Audio475024_cache.dat");
		host.runUntil(() -> loaded.isCached(url));
		assertEquals(CacheState.DOWNLOADED, loaded.getCacheItem(url).state);
	}

	@Test
	public void downloadOfAnotherCacheFileUpdatesThatFile() throws Exception
	{
		CountDownLatch rest = server.putHeld("/h.mp3", "audio/mpeg", body(64 * 1024));
		String url = server.url("/h.mp3");
		AudioCacheService service = bind();
		service.setCurrentFile("other_cache.dat");
		service.queueDownload(url);
		host.runUntil(this::progressShown);
		// Switching files mid-download: the finished entry goes to other_cache.dat, so the current
		// map lacks it.
		service.setCurrentFile("audio_cache.dat");
		rest.countDown();
		host.runUntil(() -> downloadNotification() == null);
		assertFalse(service.hasItem(url));

		AudioCacheService other = restart(null);
		// Selecting other_cache.dat after the restart loads the entry that the download saved
		// there.
		other.setCurrentFile("other_cache.dat");
		host.runUntil(() -> other.isCached(url));
		assertTrue(new File(other.getCachePath(url)).exists());
	}
}
