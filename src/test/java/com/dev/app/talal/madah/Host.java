package com.dev.app.talal.madah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part in the tests: runs each service the app starts, one instance a class,
 * hands the screens AudioService's binder, and decodes every track as ten seconds of audio.
 */
final class Host
{
	static final int TRACK_MILLIS = 10000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	Host()
	{
		MediaInfos.addAll(TRACK_MILLIS);
		AudioService audioService = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));
	}

	/** Ends the process: its services stop and the playlist managers forget their playlists. */
	void close() throws Exception
	{
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
		for (Class<?> screen : LauncherActivity.SCREENS)
		{
			Class.forName(screen.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
		}
	}

	/** Stops the service of that class; it is created anew when next asked for. */
	void stop(Class<? extends Service> type)
	{
		services.remove(type.getName()).destroy();
	}

	/** The running service of that class, created on first use. */
	<S extends Service> S service(Class<S> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/** Starts the services that were asked for and lets the main looper run, until done holds. */
	void runUntil(BooleanSupplier done) throws Exception
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
