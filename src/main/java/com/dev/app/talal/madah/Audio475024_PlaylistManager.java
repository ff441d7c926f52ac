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
 * Handles loading and expanding of a {@link com.dev.app.talal.madah.Playlist Playlist}
 * in a background thread.
 * <p>
 * Actions supported:
 * <ul>
 *     <li>{@link #LOAD Load}</li>
 *     <li>{@link #EXPAND Expand}</li>
 *     <li>{@link #SAVE Save}</li>
 *     <li>{@link #CANCEL Cancel}</li>
 * </ul>
 * <p>
 * This service also acts as a singleton for providing services:
 * <ul>
 *     <li><code>getStatus()</code>/{@link PlaylistStatus PlaylistStatus}</li>
 *     <li><code>getCurrentPlaylist()</code></li>
 * </ul>
 */
public class Audio475024_PlaylistManager extends IntentService {
    // Manager supports only one playlist at a time
    private static Playlist currentPlaylist;

    // Actions supported by this service
    private static final String LOAD = "com.dev.app.talal.madah.Audio475024.PlaylistManager.action.LOAD";
    /**
     * Both action and broadcast strings start with getActionPrefix(); keep them in step when
     * renaming.
     */
    private static final String EXPAND = "com.dev.app.talal.madah.Audio475024.PlaylistManager.action.EXPAND";
    private static final String SAVE =
            "com.dev.app.talal.madah.Audio475024.PlaylistManager.action.SAVE";
    private static final String CANCEL =
            "com.dev.app.talal.madah.Audio475024.PlaylistManager.action.CANCEL";

    // Extras passed in with intents
    /**
     * Indicate what file to use when loading or saving a playlist.
     */
    private static final String FILENAME =
            "com.dev.app.talal.madah.PlaylistManager.extra.FILENAME";
    /**
     * Indicate the maximum age <i>in milliseconds</i> of a cached playlist when
     * <i>loading</i>. A value of 0 or less accepts the cached playlist regardless of age.
     */
    private static final String MAX_AGE_MILLISECS =
            "com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Specifies the string array resource id of the track files.
     */
    private static final String FILES_RES_ID =
            "com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Specifies the string array resource id of the track titles.
     */
    private static final String TITLES_RES_ID =
            "com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Specifies the string array resource id of the track descriptions.
     */
    private static final String DESCRIPTIONS_RES_ID =
            "com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Specifies the string array resource id of the track types.
     */
    private static final String TRACK_TYPES_RES_ID =
            "com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Maximum age of a cached playlist when none is given: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Whether to save the playlist once it is expanded
    private static final String SAVE_AFTER_EXPANDING =
            "com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String PLAYLIST_LOADED =
            "com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without error but produced no playlist, such as when it was stale.
     */
    private static final String PLAYLIST_NOT_LOADED =
            "com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
            "com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.ERROR";
    /**
     * The STATUS extra carries a PlaylistStatus name, which receivers can read back with valueOf.
     */
    private static final String STATUS =
            "com.dev.app.talal.madah.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID =
            "com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID";

    // Current status of background tasks
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The playlist Loader we use to load the current playlist
    private volatile Playlist.PlaylistLoader loader ;
    // The playlist Expander we use to expand the current playlist
    private volatile Playlist.PlaylistExpander expander ;
    // Flag indicating background task has been cancelled
    private volatile boolean cancelled;
    // Sends results to listeners within the app
    private LocalBroadcastManager broadcastManager;

    /**
     * Create a Playlist Manager for performing background tasks for playlist
     */
    public Audio475024_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles intents one at a
        // time in arrival order.
        super("Audio475024_PlaylistManager");
    }

    /**
     * Get the action prefix used for request and broadcast actions of the manager.
     *
     * @return the action prefix used for request and broadcast actions of the manager
     */
    public static String getActionPrefix() {
        return "com.dev.app.talal.madah.Audio475024.PlaylistManager.";
    }

    // Create an intent to load a playlist
    static Intent createLoadIntent(Context context, String fname) {
        // Loads started this way pass a max age of 0, so a cached playlist of any age is accepted.
        Intent its = new Intent(Audio475024_PlaylistManager.LOAD, null, context,
                Audio475024_PlaylistManager.class);
        its.putExtra(Audio475024_PlaylistManager.FILENAME, fname);
        its.putExtra(Audio475024_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return its;
    }

    // Load and return the playlist indicated by the filename, unless it is older
    // than a positive timeout
    private Playlist loadPlaylist(String filename, long timeout) {
        // Stays null on cancel, failure, staleness or I/O error; the status recorded tells which.
        Playlist pl = null;
        // locate the load task
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow load does not itself make the
                // playlist look stale.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // return after cancel
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    pl = null;
                }
                // don't return stale objects
                else if ((timeout > 0) && (((now - this.loader.timestamp) < 0)
                        || ((now - this.loader.timestamp) > timeout))) {
                    setStatus(PlaylistStatus.STALE);
                    pl = null;
                }
                // return the loaded object
                else {
                    pl = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist is passed to AudioService; callers still have to set
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException ignore) {
                // A missing file is a normal outcome, so no stack trace is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Get the last status recorded by the manager.
     *
     * @param host
     *            The context used to read the recorded status
     *
     * @return The current status of a playlist task being managed by this service
     */
    static PlaylistStatus getStatus(ContextWrapper host) {
        // Status is read from shared preferences so callers without a bound service instance can
        // query it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = host.getSharedPreferences(
                "com.dev.app.talal.madah.Audio475024.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // A stored name that is not a PlaylistStatus constant would make valueOf throw.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    /**
     * Get a reference to the current playlist.
     *
     * @return a reference to the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static and unsynchronized: it is written on the worker thread and may be read from
        // others.
        return currentPlaylist;
    }


    /**
     * Set the current playlist to the specified playlist.
     *
     * @param playlist
     *            the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Return true if the manager is expanding a playlist.
     *
     * @param host
     *            The context used to read the recorded status
     *
     * @return true if the manager is expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper host) {
        return (getStatus(host) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the manager is loading or expanding a playlist.
     *
     * @param host
     *            The context used to read the recorded status
     *
     * @return true if the manager is loading or expanding a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper host) {
        PlaylistStatus status = getStatus(host);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if the manager is saving or expanding a playlist.
     *
     * @param host
     *            The context used to read the recorded status
     *
     * @return true if the manager is saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper host) {
        PlaylistStatus status = getStatus(host);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Save the playlist to internal storage.
     *
     * @param pl
     *            The playlist to save
     * @param fname
     *            The filename to save the playlist to
     */
    private void savePlaylist(Playlist pl, String fname) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if ((pl != null) && (fname != null) && !"".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    this.loader.save(this, fname);
                    // notify listeners of playlist save complete
                    setStatus(PlaylistStatus.SAVED);
                    Intent its = new Intent();
                    its.setAction(Audio475024_PlaylistManager.PLAYLIST_SAVED);
                    its.addCategory(Intent.CATEGORY_DEFAULT);
                    its.putExtra(Audio475024_PlaylistManager.FILENAME, fname);
                    // Broadcasts are delivered only within this app through LocalBroadcastManager.
                    this.broadcastManager.sendBroadcast(its);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Unreachable after a constructor call; no error is broadcast on this path.
                return;
            }
        }
        // Reached on bad arguments or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fname, null);
    }

    // Keep track of and persist current status
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.dev.app.talal.madah.Audio475024.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus on another thread sees the new value
                // right after this returns.
                editor.commit();
            }
        }
    }

    // broadcast any error encountered
    private void broadcastError( String filename, String plID ) {
        Intent its = new Intent();
        its.setAction(Audio475024_PlaylistManager.ERROR);
        its.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status recorded just before the call so receivers can tell what failed.
        its.putExtra(Audio475024_PlaylistManager.STATUS,
                this.status.name());
        // include the filename when known
        if (filename != null) {
            its.putExtra(Audio475024_PlaylistManager.FILENAME, filename);
        }
        // include the playlist id when known
        if (plID != null) {
            its.putExtra(Audio475024_PlaylistManager.PLAYLIST_ID, plID);
        }
        this.broadcastManager.sendBroadcast(its);
    }

    @Override // Service
    public void onCreate() {
        super.onCreate();
        // Grab a reference to app local for event broadcasting
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // Service
    public void onDestroy() {
        // Allow load or expand that was canceled or could be active to stop
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) &&
                (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // IntentService
    protected void onHandleIntent(Intent intent) {
        // Determine the action to perform with this service
        if (intent != null) {
            final String action = intent.getAction();
            // Load the specified playlist from the specified source
            if (Audio475024_PlaylistManager.LOAD.equals(action)) {
                // Starting a load on this thread
                this.setStatus(PlaylistStatus.LOADING);
                // For load and save, the FILENAME extra contains the filename
                String fname = intent.getStringExtra(Audio475024_PlaylistManager.FILENAME);
                // A missing max age defaults to one day.
                long timeout = intent.getLongExtra(
                        Audio475024_PlaylistManager.MAX_AGE_MILLISECS, Audio475024_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // The error broadcast is sent with the status already set to ERROR_LOADING.
                if ((fname == null) || "".equals(fname)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fname, null);
                    return;
                }
                Playlist pl = this.loadPlaylist(fname, timeout);
                // Any cancel flag, including the manager-wide one set in onStartCommand, turns the
                // result into CANCELLED_LOADING.
                if (this.cancelled ||
                        ((this.loader != null) && this.loader.isCancelled()) ||
                        ((this.expander != null) &&
                                this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fname, null);
                } else if (pl != null) {
                    if (pl != null) {
                        // send playlist loaded broadcast
                        Intent its = new Intent();
                        its.setAction(Audio475024_PlaylistManager.PLAYLIST_LOADED);
                        its.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before broadcasting so receivers can read it in
                        // their handlers.
                        Audio475024_PlaylistManager.currentPlaylist = pl;
                        its.putExtra(Audio475024_PlaylistManager.FILENAME, fname);
                        its.putExtra(Audio475024_PlaylistManager.PLAYLIST_ID, pl.id);
                        this.broadcastManager.sendBroadcast(its);
                    }
                } else {
                    // Playlist did not load
                    Intent its = new Intent();
                    // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    its.setAction(Audio475024_PlaylistManager.PLAYLIST_NOT_LOADED);
                    its.addCategory(Intent.CATEGORY_DEFAULT);
                    its.putExtra(Audio475024_PlaylistManager.STATUS, this.status.name());
                    its.putExtra(Audio475024_PlaylistManager.FILENAME, fname);
                    this.broadcastManager.sendBroadcast(its);
                }
            }

            // Add the tracks given by the resource ids to the current playlist
            else if (Audio475024_PlaylistManager.EXPAND.equals(action)) {
                // Starting an expander on this thread, use the current
                // playlist the last one loaded
                this.setStatus(PlaylistStatus.EXPANDING);
                // Load the current playlist and add to it the files in
                // the specified resources
                Playlist previousPlaylist = Audio475024_PlaylistManager.currentPlaylist;
                // Expansion needs a loaded playlist; without one it fails with no id in the error.
                if (previousPlaylist != null)
                {
                    String plID = previousPlaylist.id;
                    Playlist newPlaylist = null;
                    int filesResId = intent.getIntExtra(Audio475024_PlaylistManager.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio475024_PlaylistManager.TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            Audio475024_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Audio475024_PlaylistManager.TRACK_TYPES_RES_ID, 0);
                    String fname = intent.getStringExtra(Audio475024_PlaylistManager.FILENAME);
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpansion = !"".equals(fname) &&
                            intent.getBooleanExtra(Audio475024_PlaylistManager.SAVE_AFTER_EXPANDING, false);
                    // Once cancelled is set it is never cleared here, so every later intent in
                    // this service instance reports cancellation.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, previousPlaylist.id);
                        return;
                    }
                    // Expand the previous playlist into the new playlist
                    else if (previousPlaylist != null) {
                        Resources rsrcs = this.getResources();
                        if (rsrcs != null) {
                            this.expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
                            if (expander != null) {
                                // A resource id left at the default 0 makes getStringArray throw
                                // Resources.NotFoundException.
                                String[] files = rsrcs.getStringArray(filesResId);
                                String[] titles = rsrcs.getStringArray(titlesResId);
                                String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
                                // Carry the previous playlist's properties over to the expansion
                                expander.description = previousPlaylist.description;
                                expander.category = previousPlaylist.category;
                                expander.author = previousPlaylist.author;
                                expander.artwork = previousPlaylist.artwork;
                                // The expander keeps the previous id and name, so the new playlist
                                // takes over the same identity.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, plID);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which keeps the previous
                        // one's id and name.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Set the new playlist as current
                        if (newPlaylist != null) {
                            // Let listeners know we have an expanded playlist
                            Intent its = new Intent();
                            its.setAction(Audio475024_PlaylistManager.PLAYLIST_EXPANDED);
                            its.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so receivers see
                            // the expanded list.
                            Audio475024_PlaylistManager.currentPlaylist = newPlaylist;
                            its.putExtra(Audio475024_PlaylistManager.PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(its);
                        }
                        // Save this playlist
                        if (saveAfterExpansion) {
                            this.savePlaylist(newPlaylist, fname);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, plID);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }

            // Save the current playlist
            else if (Audio475024_PlaylistManager.SAVE.equals(action)) {
                // Starting a save on this thread, always save the current
                // playlist, which may be a modified version of the current
                // load.
                this.setStatus(PlaylistStatus.SAVING);
                // For load and save, the FILENAME extra contains the filename
                String fname = intent.getStringExtra(Audio475024_PlaylistManager.FILENAME);
                // Saves the shared current playlist, which may have been changed since it was
                // loaded.
                this.savePlaylist(Audio475024_PlaylistManager.currentPlaylist, fname);
            }

            else if (Audio475024_PlaylistManager.CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                Audio475024_PlaylistManager.CANCEL.equals(intent.getAction())) {
            // Cancel is handled here on the main thread so it takes effect right away, not after
            // the queued work ahead of it.
            this.cancelled = true;
            // ending an expander or loader thread in background, stop the
            // loader so the manager can clean-up
            if (loader != null) {
                this.loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf triggers onDestroy, which also stops an active loader or expander.
            this.stopSelf();
        }
        // CANCEL is still queued and reaches onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
