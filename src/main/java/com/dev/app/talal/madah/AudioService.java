package com.dev.app.talal.madah;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service. So far it holds the playlist it plays and takes a playlist that a
 * playlist manager has loaded or expanded again; playback itself is still to be written.
 */
public class AudioService extends Service
{
	public enum PlayerState
	{
		Stopped, Preparing, Playing, Paused
	}

	// The running service, if any, for the managers' hooks
	private static volatile AudioService running;

	private Playlist playlist;

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy()
	{
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Called by a playlist manager, on its worker thread, with a playlist it has loaded. */
	static void onPlaylistLoaded(Playlist playlist)
	{
		takeOver(playlist);
	}

	/** Called by a playlist manager, on its worker thread, with a playlist it has expanded. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		takeOver(playlist);
	}

	// On the main thread, a running service that plays the same playlist takes the new copy
	private static void takeOver(final Playlist newPlaylist)
	{
		final AudioService service = running;
		if (service != null && newPlaylist != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					service.replacePlaylist(newPlaylist);
				}
			});
		}
	}

	// The current track stays current: it is found in the new playlist by item, then by uri
	private void replacePlaylist(Playlist newPlaylist)
	{
		if (playlist == null || playlist == newPlaylist || !playlist.isSameAs(newPlaylist))
		{
			return;
		}
		AudioItem current = playlist.getCurrentItem();
		if (current != null)
		{
			int index = newPlaylist.indexOf(current);
			if (index == -1)
			{
				index = newPlaylist.indexOfUri(current.uri);
			}
			newPlaylist.setCurrentIndex(index);
		}
		playlist = newPlaylist;
	}
}
