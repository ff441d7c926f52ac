/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each stage is also committed to shared
 * preferences, so other components can poll it through the static status helpers. A load reads a
 * saved playlist, rejects it when too old and makes it the process-wide current playlist. An
 * expand builds a new playlist from the current one plus resource-array tracks and may save it
 * afterwards. A cancel intent, seen on the main thread in onStartCommand, flags the service and
 * its active loader or expander so the running task ends as cancelled.
 */
package com.dev.app.talal.madah;

import static com.dev.app.talal.madah.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475034_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dev.app.talal.madah.Audio475034.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dev.app.talal.madah.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.dev.app.talal.madah.Audio475034.PlaylistManager";

	private static final String PREFS_STATUS_KEY = "STATUS";
	public static final String broadcastPlaylistLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String broadcastPlaylistNotLoaded = ACTION_PREFIX +
																							"broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcastPlaylistExpanded = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String broadcastPlaylistSaved = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String broadcastError = ACTION_PREFIX + "broadcast.ERROR";
	private static final String actionLoad = ACTION_PREFIX + "action.LOAD";
	private static final String actionSave = ACTION_PREFIX + "action.SAVE";
	private static final String actionExpand = ACTION_PREFIX + "action.EXPAND";
	private static final String actionCancel = ACTION_PREFIX + "action.CANCEL";
	public static final String ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	/**
	 * Default maximum age of 24 hours (86,400,000 ms), used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long MAX_INTERNAL_PLAYLIST_AGE_MILLISECS = 86400000L;
	/**
	 * Static, so the playlist outlives any one service instance; it is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile Playlist.PlaylistLoader loader  = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public Audio475034_PlaylistManager() {
		super("Audio475034_PlaylistManager");
	}


	/**
	 * Reads the preferences rather than the instance field, so callers see the last stage
	 * committed by any instance, even after the service has stopped; with nothing stored yet the
	 * result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,
																													 PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	/**
	 * EXPANDING counts too, so callers see the service as loading while it builds an expanded
	 * playlist.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == LOADING || status == EXPANDING);
	}


	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == EXPANDING);
	}


	/**
	 * EXPANDING counts as busy saving because an expansion can end with a save of the new
	 * playlist.
	 */
	static boolean isBusySaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == SAVING || status == EXPANDING);
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file loads
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(actionLoad, null, ctx, Audio475034_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio475034_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Cancel is handled here because this runs on the main thread at once, while onHandleIntent
	 * would only see it after the running task had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The flag stays set for this instance, so any load or expand it still handles
			// afterwards reports as cancelled.
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * While a save is running (status SAVING) the loader is left alone so the save can complete;
	 * an active load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Each branch sets its status before doing work so pollers see the new stage immediately.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (actionLoad.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra falls back to 24 hours; createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
																												MAX_INTERNAL_PLAYLIST_AGE_MILLISECS);
				Playlist playlist = null;
				// A null filename gives an error broadcast without a filename extra; an empty one
				// is included as it stands.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Loading counts as cancelled if this service, the loader or the expander was cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// Checked after loadPlaylist returns because a cancel can arrive while the
					// file is being read.
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Loading finished.
					// Notify listeners that there's a new playlist.
					if (playlist != null) {
						final Intent finishedIntent = new Intent();
						finishedIntent.setAction(broadcastPlaylistLoaded);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist already
						// get the new playlist.
						currentPlaylist = playlist;
						finishedIntent.putExtra(FILENAME_EXTRA, filename);
						finishedIntent.putExtra(ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(finishedIntent);
					}
				} else {
					// Notify listeners that no playlist has been loaded.
					final Intent finishedIntent = new Intent();
					finishedIntent.setAction(broadcastPlaylistNotLoaded);
					finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					finishedIntent.putExtra(STATUS_EXTRA, status.name());
					finishedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(finishedIntent);
				}
				return;
			}

			if (actionExpand.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = null;
				// Expanding builds a new playlist from the current one's id, name and metadata
				// plus tracks taken from the resource arrays named in the extras.
				final Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				String filename;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					// Resource ids default to 0 when the extras are absent.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// An empty filename disables the save; a null one still reads the flag and is
					// left to the check in savePlaylist.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
						return;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander takes the old id and name, then author, category,
							// description and artwork, so the expanded playlist keeps the old
							// playlist's identity and metadata.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while addTracks or build
					// is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// Called with the new playlist, before currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Expander finished.
							// Notify listeners that there's a new playlist.
							final Intent finishedIntent = new Intent();
							finishedIntent.setAction(broadcastPlaylistExpanded);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist through getCurrentPlaylist.
							currentPlaylist = playlist;
							finishedIntent.putExtra(ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}

						// The save follows the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist the id is still null, so the error broadcast
					// carries only the status.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				return;
			}

			if (actionSave.equals(action)) {
				setStatus(SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever playlist is current; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}


	/**
	 * commit writes synchronously, so when this returns readStatus in any component already
	 * returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Receivers tell cancellations, missing files and failures apart by the status name; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent error = new Intent();
		error.setAction(broadcastError);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			error.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			error.putExtra(ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(error);
	}


	/**
	 * Any null or empty input, or an IOException from the save, falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Stored in the field so a cancel or onDestroy can reach the loader of the save in
			// progress.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(broadcastPlaylistSaved);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
	 * throws; the status set here records which case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// The loader may have been asked by the playlistManager to cancel its loading
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms earlier
					// the age exceeds the limit and the result is STALE; a timestamp in the future
					// gives a negative age and is stale too.
					final long millisecs = currentTimeMillis - loader.timestamp;
					// Don't load data files that are too old
					if (maxAgeMillisecs > 0 && (millisecs < 0 || millisecs > maxAgeMillisecs)) {
						setStatus(STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(FRESH);
						// The audio service is told before onHandleIntent sends the loaded
						// broadcast to other listeners.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
}
