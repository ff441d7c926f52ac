/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with getPackagePrefix().
 * Progress is kept as a PlaylistStatus, both in a volatile field and in private SharedPreferences,
 * so the static helpers such as isLoadingOrExpanding can read it without a service instance. The
 * last loaded or expanded playlist sits in a static field, and EXPAND and SAVE work on it, so a
 * LOAD or setCurrentPlaylist must come first. A cancel request arrives through onStartCommand on
 * the main thread, and the worker sees it through the cancelled flag and the loader and expander
 * fields.
 */
package com.dev.app.talal.madah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475027_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with any caller in the same
	 * process through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, which is why
	 * these fields are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio475027_PlaylistManager()
	{
		super("Audio475027_PlaylistManager");
	}

	// Extras use a different prefix than actions and broadcasts.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audio475027_PlaylistManager.class);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// whatever its timestamp.
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix with its trailing dot stripped, and it must
		// match the one setStatus writes to. With no stored STATUS the result is UNKNOWN.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getPackagePrefix().replaceAll("\\x2e$", ""), Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}			
		return playlistStatus;
	}
	
	public static String getPackagePrefix() { return "com.dev.app.talal.madah.Audio475027.PlaylistManager."; }
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and nothing
		// is written.
		if (playlist == null || filename == null ||"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so that a cancel request or onDestroy can reach
			// the loader that is saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Each change is committed at once, so other components polling getStatus see the new
		// state before the next step starts.
		SharedPreferences sharedPreferences = getSharedPreferences(getPackagePrefix().replaceAll("\\x2e$", ""), Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
			    editor.putString("STATUS", newStatus.name());
			    editor.commit();
			}
		}				
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure happened, for example ERROR_SAVING
		// or CANCELLED_LOADING.
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper contextWrapper) { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel request is handled here, before the intent is queued, because onHandleIntent
		// runs jobs one after another and would only reach it after the running job ends. The
		// flags set here are what the worker checks.
		if (intent != null && (getPackagePrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone while the status is SAVING, so an in-progress save
		// is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the max age defaults to one day (86400000 ms).
				// createLoadIntent always supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The load counts as cancelled if any of three sources shows it: the flag set
					// by onStartCommand, a cancelled loader or a cancelled expander.
					if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
					{
						if (playlist == null)
						{
							Intent replyIntent = new Intent();
							replyIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
							// travels with the reply, so receivers can tell why no playlist came
							// back.
							replyIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS", status.name());
							replyIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(replyIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent replyIntent = new Intent();
								replyIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
								replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								replyIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
								replyIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(replyIntent);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else
			if ((getPackagePrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylist.id;
				// Resource ids default to 0 when the extra is missing, and the getStringArray
				// calls below then receive 0.
				int filesResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");				
				// Only an empty filename turns saving off. A null filename still allows the save,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts with the current playlist's id and name and
							// copies its metadata, then appends tracks built from four parallel
							// string arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.artwork = currentPlaylist.artwork;
								Playlist.PlaylistExpander resultExpander = expander.addTracks(files, titles, descriptions, trackTypes);
								expandedPlaylist = resultExpander.build();
							}
						}
					}
				}
				// Cancellation is checked again after expanding, because onStartCommand may have
				// cancelled the expander while addTracks was running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Passes expandedPlaylist, which keeps the current playlist's id and name.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent replyIntent = new Intent();
						replyIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static playlist means a later SAVE or EXPAND works on the
						// expanded version.
						setCurrentPlaylist(expandedPlaylist);
						replyIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(replyIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else
			if ((getPackagePrefix() + "action.SAVE").equals(action))
			{
				// The status is set here before savePlaylist runs, so observers see SAVING even
				// when savePlaylist fails at once on a null playlist.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else
			if ((getPackagePrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load starts, so a slow load does not make the file
				// look older.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms earlier,
					// the age exceeds the limit and the status becomes STALE. A timestamp later
					// than the current time gives a negative age, which is also treated as stale.
					final long playlistAgeMillisecs = currentTimeMillis - loader.timestamp;
					if (maxAgeMillisecs > 0l && (playlistAgeMillisecs < 0l || playlistAgeMillisecs > maxAgeMillisecs))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is notified only for a fresh playlist, and it receives the
						// same object that is returned.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is kept apart from other IO failures, so receivers can tell
				// NOT_FOUND from ERROR_LOADING. Either way the result is null.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
