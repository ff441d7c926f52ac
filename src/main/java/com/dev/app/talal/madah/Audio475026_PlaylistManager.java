/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome as a local broadcast. Every step
 * records a status both in a volatile field and in a private SharedPreferences file, so the static
 * query methods can read it from any component without holding the service. The loaded or expanded
 * playlist is kept in a static field shared across service instances; EXPAND needs one to be there
 * already, from LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand, which sets flags
 * that the worker checks after loading and before and after expanding.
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

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a worker thread and reports the outcome through local broadcasts.
 */
public class Audio475026_PlaylistManager extends IntentService {

	// Properties for communicating/sharing data with other app components.
	private static final String PLAYLIST_MANAGER_PREFIX = "com.dev.app.talal.madah.Audio475026.PlaylistManager.";

	// Prefix of the keys of the intent extras.
	private static final String EXTRA_PREFIX = "com.dev.app.talal.madah.PlaylistManager.extra.";

	/**
	 * Set in onCreate, so it exists before any intent reaches onHandleIntent and sends a
	 * broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * The playlist last loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy may mark it cancelled from the
	 * main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; the LOAD branch checks it after loading, and the EXPAND branch
	 * checks it before building.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(PLAYLIST_MANAGER_PREFIX + "action.LOAD");
		i.setClass(context, Audio475026_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent would use 86400000 ms, one day.
		i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
		return i;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Reads the file setStatus writes, named by the prefix without its trailing dot, and returns
	 * UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFIX
				.substring(0, PLAYLIST_MANAGER_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so the playlist stays visible to later intents and to other components after this
	 * service instance is destroyed.
	 */
	static void setCurrentPlaylist(Playlist op) {
		currentPlaylist = op;
	}

	public Audio475026_PlaylistManager() {
		super("Audio475026_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the file handler is left to finish writing the
		// playlist file.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;

			if ((PLAYLIST_MANAGER_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX
						+ "FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						86400000l);
				// A null or empty name fails at once with ERROR_LOADING and no load is attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so AudioService may already have been
					// told about the playlist, but it is not made current or broadcast as loaded.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(PLAYLIST_MANAGER_PREFIX
												+ "broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
										EXTRA_PREFIX
												+ "FILENAME", filename);
								broadcastIntent.putExtra(
										EXTRA_PREFIX
												+ "PLAYLIST_ID",
										playlist.id);
								broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells why no playlist came back: STALE, NOT_FOUND,
							// ERROR_LOADING, FRESH when readPlaylist returned null, or LOADING
							// when the loader failed without an exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_PREFIX
									+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PREFIX
									+ "STATUS", status.name());
							broadcastIntent.putExtra(EXTRA_PREFIX
									+ "FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((PLAYLIST_MANAGER_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Resources res = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;

				// The basic playlist to be expanded.
				final Playlist original = getCurrentPlaylist();
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = original.id;
				// Each ID must name a string-array resource, since getStringArray is called on all
				// four with nothing to catch a missing resource.
				int filesResId = intent.getIntExtra(
						EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
						0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
						0);
				String filename = intent
						.getStringExtra(EXTRA_PREFIX + "FILENAME");
				saveAfterExpanding = "".equals(filename);
				// Example: with an empty name the flag is forced false; with a null name "".equals
				// is false, so the extra can turn it on and savePlaylist then reports
				// ERROR_SAVING.
				saveAfterExpanding = !saveAfterExpanding
						&& intent.getBooleanExtra(EXTRA_PREFIX
								+ "SAVE_AFTER_EXPANDING", false);

				// A CANCEL that arrived while this intent waited in the queue stops it before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					if (original != null) {
						res = getResources();
						if (res != null) {
							/*
							 * Instantiate a new playlist expander with the same
							 * ID and name as the basic playlist.
							 */
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypesAsStrings = res
										.getStringArray(trackTypesResId);
								// The expander gets the basic playlist's metadata, so the expanded
								// one differs only in its tracks.
								expander.artwork = original.artwork;
								expander.description = original.description;
								expander.author = original.author;
								expander.category = original.category;
								playlist = expander.addTracks(files,
										titles, descriptions,
										trackTypesAsStrings).build();
							} else
								playlist = null;
						}
					}
				}

				// Cancellation wins even if build returned a playlist, which is then dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// EXPANDED is stored before AudioService is notified and before the broadcast,
					// so listeners that query the status see it.
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist, which keeps the basic one's ID and name.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(PLAYLIST_MANAGER_PREFIX
										+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent
								.putExtra(EXTRA_PREFIX
										+ "PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast and moves the status on through
					// SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((PLAYLIST_MANAGER_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if ((PLAYLIST_MANAGER_PREFIX + "action.CANCEL")
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// instead of waiting behind the work it cancels; the intent is still passed on and does
		// nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ((PLAYLIST_MANAGER_PREFIX + "action.CANCEL").equals(action)) {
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

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long fileMTime = 0l;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age counts from when the request started. Example:
				// limit 86400000 and a file written 3600000 ms earlier gives age 3600000, which is
				// read; a timestamp in the future gives a negative age and STALE unless the limit
				// is 0 or less.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation or failure the status stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileMTime = loader.timestamp;
					long age = now - fileMTime;
					if (maxAgeMillisecs <= 0
							|| (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						// FRESH is set even when readPlaylist returns null, and the caller then broadcasts
						// PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wraps the playlist; onDestroy leaves it running because the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Reached only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_PREFIX
							+ "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX
							+ "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Uses commit, not apply, so the new status is on disk when this returns and getStatus in
	 * another component reads it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_PREFIX
				.substring(0, PLAYLIST_MANAGER_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status and, where known, the
	 * file name and the playlist ID.
	 */
	private void broadcastError(String file, String listId) {
		// The status extra comes from the field, so callers set the error status before calling
		// this.
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS",
				status.name());
		if (file != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", file);
		}
		if (listId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
					listId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
