/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in SharedPreferences so other components can poll it
 * through the static status helpers, and each outcome is announced with a local broadcast. The
 * resulting playlist is not put in the broadcast; it is held in a static field that receivers read
 * through getCurrentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread, and
 * it reaches the running loader or expander through volatile fields.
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
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s on its worker thread
 * and reports the results through local broadcasts.
 */
public class Audio475030_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every result and error broadcast, so no broadcast can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager localBroadcaster;
    /* Status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /* Cancelled */
    private volatile boolean cancelled;
    /* Request objects */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after expansion ends, so later checks of isCancelled also see an expander left over
     * from an earlier EXPAND request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /* Current Playlist */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio475030_PlaylistManager() {
        super("Audio475030_PlaylistManager");
    }

    /*
     Intents
      */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
        // extra gets the one-day default in onHandleIntent.
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475030.PlaylistManager.action.LOAD", null, context,
                Audio475030_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns null when the file is stale, missing, unreadable or cancelled; the status it leaves
     * tells these cases apart, and onHandleIntent copies that status into the not-loaded
     * broadcast.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the start of the load, e.g. start 1,000,000 and
                    // timestamp 900,000 give 100,000 ms, which passes a 86,400,000 ms limit; a
                    // timestamp after the start gives a negative age, which is STALE.
                    long playlistAge = startTime - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast
                        // and updates currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Static, so any component with a context can read the status the service last committed, even
     * while no service instance exists; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dev.app.talal.madah.Audio475030.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            state = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }
    /**
     * @return The package (action) prefix for this class
     */
    public static String getActionPrefix() {
        return "com.dev.app.talal.madah.Audio475030.PlaylistManager.";
    }
    /**
     * Sets the current {@link Playlist}.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio475030_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast; on
     * success it broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the save loader to the shared field lets a CANCEL request reach it,
            // although onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", playlistFileName);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }
    /**
     * Uses commit rather than apply, so the status is written before the next step runs and static
     * readers see each change in order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dev.app.talal.madah.Audio475030.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Either name may be null; only the ones given are added, and the STATUS extra always carries
     * the current in-memory status.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    /**
     * @return The {@link Playlist} last loaded or expanded by this service, or set through
     * {@link #setCurrentPlaylist(Playlist)}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * @param context The context whose preferences hold the stored status.
     * @return Whether the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * @param context The context whose preferences hold the stored status.
     * @return Whether the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * @param context The context whose preferences hold the stored status.
     * @return Whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; only load or save
        // activity outside the SAVING status is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Both a running and a pending expansion are cancelled, so none continues after the
        // service is gone.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only LOAD, EXPAND and SAVE do work here; every branch returns, so each intent is handled
        // by exactly one of them.
        if (intent != null) {
            final String action = intent.getAction();
            /*
             * Load a playlist file and make it the current playlist.
             */
            if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is one day (86,400,000 ms); createLoadIntent sends
                // 0 to accept a file of any age.
                long maxAgeMillis = intent.getLongExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // An empty or missing name fails before any loader is created, and the error
                // broadcast then carries no FILENAME extra when the name is null.
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                // A cancel request or a cancelled loader or expander ends the load as cancelled
                if (cancelled || (((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is not sent in the broadcast; receivers read it from here
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status
                        // name.
                        broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", playlistFileName);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            /*
             * Expand the current playlist with the tracks from the given string array resources.
             */
            if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // The current playlist is the base of the expansion
                Playlist basePlaylist = currentPlaylist;
                // With no current playlist there is nothing to expand, so the error broadcast has
                // neither file name nor id.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = basePlaylist.id;
                // Each resource id defaults to 0 when its extra is missing; the four arrays are
                // later read and handed together to addTracks.
                int filesResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                /* Check the SAVE and cachedFileName options */
                String cachedFileName = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // A null file name is not equal to "", so SAVE can still be set; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if (!"".equals(cachedFileName)) {
                    if (intent.getBooleanExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                }
                // A cancel that arrived before this request started stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so that a cancel request can reach it
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            /* Carry the base playlist's settings over to the expander. */
                            expander.description = basePlaylist.description;
                            expander.category = basePlaylist.category;
                            expander.author = basePlaylist.author;
                            expander.artwork = basePlaylist.artwork;
                            /* Expand the Playlist. */
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The cancel check comes before the null check, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before the broadcast is sent
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is not sent in the broadcast; receivers read it from here
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or an error afterwards.
                        if (save) {
                            savePlaylist(playlist, cachedFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            }
            /*
             * Save the current playlist to the given file.
             */
            if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.action.SAVE".equals(action)) {
                // The status is set to SAVING before the inputs are checked; savePlaylist then
                // sets it again or replaces it with ERROR_SAVING for a null playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String saveFileName = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, saveFileName);
                return;
            }
            if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a running load
        // or expansion at once instead of waiting behind it in the queue.
        if ((intent != null) && "com.dev.app.talal.madah.Audio475030.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander that is still active.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does no work for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
