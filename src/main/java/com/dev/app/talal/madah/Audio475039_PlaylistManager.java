/*
 * Runs playlist work as queued intents on a background worker: LOAD reads a playlist file and
 * keeps it only if it is recent enough, EXPAND rebuilds the most recent playlist from four
 * resource string arrays, and SAVE writes the most recent playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * check progress through the static status helpers. Results go out as local broadcasts that carry
 * filename, playlist id or status extras. The loaded or expanded playlist is kept in a static
 * field, which later EXPAND and SAVE requests read. A CANCEL intent is handled in onStartCommand
 * by flagging the current loader and expander.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio475039_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every result and error broadcast below goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError sends it as the STATUS extra and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE both operate on whatever
     * playlist it holds.
     */
    private static Playlist lastPlaylist;

    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Audio475039_PlaylistManager() {
        super("Audio475039_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist skip the age check; without this extra,
        // onHandleIntent would use its one-day default.
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475039.PlaylistManager.action.LOAD", null, context, Audio475039_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale or missing, or on
     * an I/O error; in the last three cases status records the reason. For example, with the
     * default age of 86,400,000 ms and a file timestamp 25 hours old, elapsed is 90,000,000 ms,
     * which exceeds the limit, so the result is STALE. A timestamp in the future gives a negative
     * elapsed value and is also treated as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before load, so the time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Leaves status at the caller's LOADING, which therefore appears in the
            // PLAYLIST_NOT_LOADED broadcast.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            long elapsed = now - loader.timestamp;
            // a maximum age of 0 or less means any age is accepted
            if (maxAgeMS > 0l && (elapsed < 0l || elapsed > maxAgeMS)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fileNotFound) {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads from shared preferences rather than the field, so it works from any context even when
     * no service instance exists; it returns UNKNOWN when no status has been stored yet. A stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dev.app.talal.madah.Audio475039.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private static final String STATUS_KEY = "STATUS";

    /**
     * Matches the start of the action names, the broadcast names and the preferences file name,
     * but not the extra keys, which use a different prefix.
     */
    public static String getPrefix() {
        return "com.dev.app.talal.madah.Audio475039.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * before anything is written. Success ends with SAVED and a PLAYLIST_SAVED broadcast. An
     * IOException falls through to the error lines after the try block.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader with one that wraps the playlist, so a CANCEL that arrives
        // during the write reaches this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename)
            );
            // Skips the error handling that follows the try block.
            return;
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * as soon as this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.dev.app.talal.madah.Audio475039.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status before calling this;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent()
                .setAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS", status.name())
                ;
        if (filename!=null) {
            errorIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",filename);
        }
        if (playlistId!=null) {
            errorIntent
                    .putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets other components choose the playlist that the next EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist thePlaylist) {
        lastPlaylist = thePlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader that is still
        // loading or saving is marked CANCELLED, which its caller then sees through isCancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time in arrival order, so a
     * LOAD queued before an EXPAND finishes and sets lastPlaylist before the EXPAND runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than one day (86,400,000 ms) are rejected as
                // STALE.
                long maxAgeMS = intent.getLongExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);

                // A cancel can come from the flag or from the loader or expander state set by
                // onStartCommand or onDestroy; any one of them turns the result into
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The STATUS extra tells receivers why loading failed, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (loadedPlaylist == null) {
                    broadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS",status.name())
                                    .putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename)
                    );
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent()
                            .setAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_LOADED")
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets the new playlist.
                    lastPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Without an earlier LOAD or setCurrentPlaylist, this is null and the request ends
                // with ERROR_EXPANDING.
                Playlist playlist4Expanding = lastPlaylist;

                if (playlist4Expanding != null) {
                    playlistId = playlist4Expanding.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when its extra is missing.
                final int files_res = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID",0);
                final int titles_res = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID",0);
                final int descriptions_res = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                final int track_types_res = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
                // Requires the flag and a filename that is not empty; a null filename passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    expandedPlaylist = null;
                    return;
                } else if (playlist4Expanding != null) {
                    Resources appResources = getResources();
                    if (appResources != null) {
                        //expand the playlist

                        expander = new Playlist.PlaylistExpander(
                                playlist4Expanding.id,
                                playlist4Expanding.name
                        );
                        if (expander != null) {
                            // The four arrays go to addTracks in the order files, titles,
                            // descriptions, track types; the id and name go through the
                            // constructor and the other metadata is copied below, so the expanded
                            // playlist keeps the source's identity.
                            String[] audio_files = appResources.getStringArray(files_res);
                            String[] audio_titles = appResources.getStringArray(titles_res);
                            String[] audio_descriptions = appResources.getStringArray(descriptions_res);
                            String[] audio_track_type = appResources.getStringArray(track_types_res);
                            expander.description = playlist4Expanding.description;
                            expander.artwork = playlist4Expanding.artwork;
                            expander.author = playlist4Expanding.author;
                            expander.category = playlist4Expanding.category;
                            expandedPlaylist = expander.addTracks(audio_files,audio_titles,audio_descriptions,audio_track_type).build();
                        }
                    }
                }
                // Catches a CANCEL that arrived while addTracks or build was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first; then lastPlaylist is replaced by the
                    // expanded playlist before PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent()
                                .setAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs within the same intent, so status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.action.CANCEL".equals(action)) {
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
        // CANCEL intents are also passed on and queued, where onHandleIntent does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);
    }


}
