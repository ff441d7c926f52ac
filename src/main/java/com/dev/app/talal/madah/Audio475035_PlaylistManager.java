/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * Load reads a stored playlist through Playlist.PlaylistLoader. Expand builds a larger playlist
 * from the current one plus string-array resources through Playlist.PlaylistExpander, optionally
 * saving it afterwards. Save writes the current playlist to a file. The result lives in the static
 * currentPlaylist, and each step records a PlaylistStatus both in a field and in shared
 * preferences. A cancel intent is acted on in onStartCommand, which sets flags that the running
 * work can observe.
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

public class Audio475035_PlaylistManager extends IntentService {
    /**
     * Built from getPackagePrefix during static initialisation. The "action." names are intents
     * this service accepts, and the "broadcast." names are sent to LocalBroadcastManager
     * receivers.
     */
    private static final String ACTION_CANCEL_LOADING_PLAYLIST = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_SAVE_PLAYLIST = getPackagePrefix() + "action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.dev.app.talal.madah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESID = "com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_STATUS = "com.dev.app.talal.madah.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RESID = "com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * readStatus and setStatus must use the same key and preferences file, or the static is*
     * helpers will only ever see UNKNOWN.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String STATUS_PREFS_NAME = "com.dev.app.talal.madah.Audio475035.PlaylistManager";
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced only after a successful load or
     * expand, and it is read as the input for expand and save.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread. Nothing in this class resets cancelled, so
     * it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, which needs maxAgeMillisecs
     * > 0, so a stored playlist is accepted whatever its timestamp. Without this extra,
     * onHandleIntent would fall back to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio475035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or has failed, when the data is stale, or when an
     * exception is thrown. Status then becomes STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING
     * for a quiet failure. On success it returns FRESH data. The loader is kept in a field so that
     * onStartCommand and onDestroy can mark it cancelled while load runs. Example: with maxAge
     * 86400000 and a timestamp 90000000 ms before now, age exceeds the limit and the result is
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            PlaylistStatus failureStatus;
            try {
                // The clock is read before load, so the age is measured from the start of the load
                // rather than from its end.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long age = now - this.playlistStore.timestamp;
                    // A limited age that is exceeded (or a timestamp in the future) makes the stored playlist stale
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * With no stored value this returns UNKNOWN. Stored values come from setStatus as enum names,
     * so valueOf can map them back to constants.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPackagePrefix() {
        return "com.dev.app.talal.madah.Audio475035.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. So does an
     * IOException from save. Both send an error broadcast that carries the filename when it is
     * non-null. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance. The preference copy, written synchronously with commit,
     * serves the static helpers, which have only a ContextWrapper and no service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell a cancellation from a load, expand or
     * save failure. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_LOAD_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService needs a no-argument constructor. The name given here is used for its worker
     * thread.
     */
    public Audio475035_PlaylistManager() {
        super("Audio475035_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading and as saving in these helpers, because an expand can be
     * followed by a save within the same intent.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it has to exist before onHandleIntent
        // runs, which onCreate guarantees.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is loading or saving, and never when the
        // status is SAVING. That lets a save in progress run to completion as the service is torn
        // down.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isLoading() && !this.playlistStore.isSaving()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is written first so that isLoading reports true while the file is read.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, in milliseconds, when the intent carries no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading. Cancellation is taken from the onStartCommand flag, from
                // the loader's own state, or from an expander left by an earlier intent in this
                // instance. Any of these reports CANCELLED_LOADING through the error broadcast
                // instead of a result.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else if (newPlaylist == null) {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart. It stays LOADING when the loader failed or was cancelled without
                    // throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_LOAD_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion needs a current playlist. Without one, the outer else reports
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    // The source id is captured up front so that the cancel and error broadcasts
                    // below can name the playlist even when no expanded playlist is built.
                    String playlistIdInError = source.id;
                    // Absent extras default to 0. Each id must name a string-array resource for
                    // getStringArray below, and the four arrays are passed to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename that is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and name and copies its
                            // description, category, author and artwork. The tracks from the four
                            // resource arrays are added before build produces the new playlist.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = source.description;
                                this.expander.category = source.category;
                                this.expander.author = source.author;
                                this.expander.artwork = source.artwork;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked before success, so a playlist built after cancel()
                    // is discarded and reported as CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdInError);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the newly expanded playlist, which keeps the
                        // source's id and name.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the broadcast, moving
                            // the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdInError);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds when the intent is handled. If that is
                // null, the save fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect at
     * once, even while onHandleIntent is busy with a load or expand. The intent is still handed to
     * super, which queues it, and the matching branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent playlistManagerIntent, int flags, int startId) {
        if (!(playlistManagerIntent == null || !ACTION_CANCEL_LOADING_PLAYLIST.equals(playlistManagerIntent.getAction()))) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(playlistManagerIntent, flags, startId);
    }
}
