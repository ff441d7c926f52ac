/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is a PlaylistStatus that is kept in a volatile field and also written to private shared
 * preferences, so the static helpers can read it from any ContextWrapper. A loaded or expanded
 * playlist is kept in a static field shared across instances and passed to AudioService. Each
 * outcome is announced through LocalBroadcastManager with filename, playlist id or status extras.
 * A CANCEL intent is handled in onStartCommand instead: it sets the cancelled flag, marks the
 * active loader and expander cancelled and calls stopSelf.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio475025_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the status, stored under PREF_KEY_STATUS as an enum
	 * constant name.
	 */
	private final static String PREFS_NAME = "com.dev.app.talal.madah.Audio475025.PlaylistManager";
	private final static String PREF_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all of them read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset here, so any later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND write it on success,
	 * setCurrentPlaylist writes it directly, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates and returns an Intent to load a playlist from a file.
	 * 
	 * The PlaylistStatus enum gives the available status values.
	 * 
	 * Broadcast actions:
	 * PLAYLIST_LOADED: The playlist was loaded successfully. This signals
	 * that a related Playlist instance is available from the
	 * {@link Audio475025_PlaylistManager#getCurrentPlaylist()} method.
	 * PLAYLIST_NOT_LOADED: The playlist was not loaded successfully. The
	 * current status can be retrieved from the
	 * {@link Audio475025_PlaylistManager#getStatus(android.content.ContextWrapper)}
	 * method.
	 * ERROR: An error status was encountered.
	 * 
	 * @param context
	 *            Application context for this object. May not be null.
	 * @param filename
	 *            Filename to load from.
	 * 
	 * @return Returns an Intent with the action string
	 * com.dev.app.talal.madah.Audio475025.PlaylistManager.action.LOAD.
	 */
	/*package */static Intent createLoadIntent(final Context context, 
			final String filename) {
		// The Intent names this class explicitly, so only this service receives it.
		Intent intent = new Intent(
				"com.dev.app.talal.madah.Audio475025.PlaylistManager.action.LOAD",
				null, context, Audio475025_PlaylistManager.class);
		// Without the MAX_AGE extra put below, onHandleIntent would default to 86400000 ms (24 h)
		// and report older files as STALE.
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
				filename);
		// A maximum age of 0 disables the staleness check
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/*package */static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer reflects the last status any instance wrote,
		// even after the service has stopped.
		return (Audio475025_PlaylistManager.getStatus(context) 
					== PlaylistStatus.EXPANDING);
	}

	/*package */static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
				Audio475025_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/*package */static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
				Audio475025_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/*package */static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet. setStatus stores only enum
		// names, so valueOf gets a constant name written by this class.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
											Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/*package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.dev.app.talal.madah.Audio475025.PlaylistManager.";
	}

	/**
	 * Sets the current playlist, if this instance was already
	 * in scope and the playlist was loaded externally. This can also be
	 * used to "reset" the playlist to null.
	 * 
	 * @param playlist Playlist to set, or null, to unset.
	 */
	/*package */static void setCurrentPlaylist(final Playlist playlist) {
		Audio475025_PlaylistManager.currentPlaylist = playlist;
	}

	public Audio475025_PlaylistManager() {
		super("Audio475025_PlaylistManager");
	}

	/**
	 * Keeps the loader in a field so that CANCEL and onDestroy can mark it cancelled mid-load.
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. In the last two cases the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the load. For example, with maxAgeMillis 86400000 and a
				// loader timestamp 100000000 ms older, age exceeds the limit and the result is
				// STALE. A negative age, meaning a timestamp in the future, is also STALE. A
				// maxAgeMillis of 0 skips the check.
				long currentMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled()
						&& !this.loader.hasFailed()) {
					long age = (currentMillis - this.loader.timestamp);
					if (maxAgeMillis > 0 
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks the cancel flags, so
						// it can receive a playlist whose LOADED broadcast is later replaced by a
						// CANCELLED_LOADING error.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, 
			final String filename) {
		// Cleared only after a successful save. A null playlist, a null or empty filename, or an
		// IOException each end in ERROR_SAVING plus an error broadcast, whose filename may be
		// null.
		boolean errorSaving = true;
		if (playlist != null) {
			if (filename != null
					&& !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// The save loader replaces the field so that CANCEL can still reach it. onDestroy
				// leaves it alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						errorSaving = false;
						Intent intent = new Intent();
						// PLAYLIST_SAVED is sent only after SAVED has been committed, so receivers
						// that call getStatus see SAVED.
						intent.setAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
								filename);
						this.broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first. Every call site in
	 * this class does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null)
			intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager. The service lifecycle runs onCreate before
		// onStartCommand or onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the status is SAVING, a loader that is still loading or saving is marked
		// CANCELLED through its state field. An active expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null
					&& (this.loader.isLoading() || this.loader.isSaving()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() 
					|| this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, 
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.dev.app.talal.madah.Audio475025.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
					"com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
			// Falls back to 86400000 ms when the extra is absent. createLoadIntent always supplies
			// 0.
			final long playlistMaxAgeMillis = intent.getLongExtra(
					"com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, playlistMaxAgeMillis);
			} else {
				// A missing or empty filename gets an error broadcast only, with neither LOADED
				// nor NOT_LOADED.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Any of the three cancel sources turns the result into CANCELLED_LOADING, even if a
			// playlist was read. An expander left over from an earlier EXPAND on this instance
			// counts too.
			if (!this.cancelled
					&& (this.loader == null || !this.loader.isCancelled())
					&& (this.expander == null || !this.expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending, so receivers that call
						// getCurrentPlaylist get this playlist.
						Audio475025_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if the loader failed or was cancelled without an exception.
					broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS",
							this.status.name());
					broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
							filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.dev.app.talal.madah.Audio475025.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Starts true, and each cancel or success path clears it. With no current playlist, or
			// no playlist built, control falls through to ERROR_EXPANDING.
			boolean errorExpanding = true;
			final Playlist currentPlaylist = Audio475025_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// Each resource id defaults to 0 when its extra is missing.
				int filesArrayRes = intent.getIntExtra(
						"com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayRes = intent.getIntExtra(
						"com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayRes = intent.getIntExtra(
						"com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayRes = intent.getIntExtra(
						"com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false 
						: intent.getBooleanExtra(
								"com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist playlist = null;
				// When cancelled before expansion, CANCELLED_EXPANDING is reported and no
				// ERROR_EXPANDING follows.
				if (this.cancelled) {
					errorExpanding = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the current playlist's id and name, copies its other
						// metadata below, and builds tracks from four parallel string arrays.
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
								currentPlaylist.name);
						if (this.expander != null) {
							String[] filesArray = resources.getStringArray(filesArrayRes);
							String[] titlesArray = resources.getStringArray(titlesArrayRes);
							String[] descriptionsArray = resources.getStringArray(
									descriptionsArrayRes);
							String[] trackTypesArray = resources.getStringArray(
									trackTypesArrayRes);
							this.expander.description = currentPlaylist.description;
							this.expander.artwork = currentPlaylist.artwork;
							this.expander.author = currentPlaylist.author;
							this.expander.category = currentPlaylist.category;
							playlist = this.expander.addTracks(filesArray, titlesArray, 
									descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// A CANCEL that arrives while tracks are being added wins over a built playlist,
				// so the result is CANCELLED_EXPANDING rather than EXPANDED.
				if (this.expander != null && this.expander.isCancelled()) {
					errorExpanding = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					errorExpanding = false;
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which keeps the current one's
					// id and name. The static field is replaced with it only afterwards.
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast that the playlist is expanded:
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio475025_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Save the expanded playlist if requested:
					if (saveAfterExpanding) {
						// Saves the expanded playlist, so the status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
			}
			if (errorExpanding) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.dev.app.talal.madah.Audio475025.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio475025_PlaylistManager.currentPlaylist, 
					intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME"));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dev.app.talal.madah.Audio475025.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
