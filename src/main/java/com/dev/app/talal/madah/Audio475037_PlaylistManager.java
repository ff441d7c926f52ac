package com.dev.app.talal.madah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the outcome through local broadcasts.
 */
public class Audio475037_PlaylistManager extends IntentService {

    /**
     * Holds the last playlist that was loaded or expanded. It is static, so it outlives any single
     * service instance and is shared with callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Action to load an existing playlist.
     */
    public static final String
            ACTION_LOAD = Audio475037_PlaylistManager.getActionPrefix() + "action.LOAD"
    ;

    /**
     * Action to save a playlist.
     */
    public static final String
            ACTION_SAVE = Audio475037_PlaylistManager.getActionPrefix() + "action.SAVE"
    ;

    /**
     * Action to expand the current playlist with items taken from resources.
     */
    public static final String
            ACTION_EXPAND = Audio475037_PlaylistManager.getActionPrefix() + "action.EXPAND"
    ;

    /**
     * Action to cancel load, save, or expand in progress.
     */
    public static final String
            ACTION_CANCEL = Audio475037_PlaylistManager.getActionPrefix() + "action.CANCEL"
    ;

    /**
     * Action to notify observers that the playlist has finished loading.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED = Audio475037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"
    ;

    /**
     * Action to notify observers that the playlist could not be loaded.
     */
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED = Audio475037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
    ;

    /**
     * Action to notify observers that an exception occurred during playlist management.
     */
    public static final String
            BROADCAST_ERROR = Audio475037_PlaylistManager.getActionPrefix() + "broadcast.ERROR"
    ;

    /**
     * Action to notify observers that the playlist has been saved.
     */
    public static final String
            BROADCAST_PLAYLIST_SAVED = Audio475037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED"
    ;

    /**
     * Action to notify observers that the playlist has finished expanding.
     */
    public static final String
            BROADCAST_PLAYLIST_EXPANDED = Audio475037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
    ;

    /**
     * The nominal filename (without the path) of the playlist to load/save.
     */
    public static final String
            EXTRA_FILENAME = "com.dev.app.talal.madah.PlaylistManager.extra.FILENAME"
    ;

    /**
     * The maximum age (in milliseconds) of a stale playlist.  Any playlists older than this
     * value at the time loading is complete are discarded.
     */
    public static final String
            EXTRA_MAX_AGE_MILLISECS = "com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS"
    ;

    /**
     * The id of the playlist that was loaded or expanded.
     */
    public static final String
            EXTRA_PLAYLIST_ID = "com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID"
    ;

    /**
     * The playlist manager must save the playlist, once it has finished expanding, if this flag is set,
     * where PlaylistManager.EXTRA_FILENAME contains the target filename of the playlist.
     */
    public static final String
            EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
    ;

    /**
     * Contains the playlist status.
     */
    public static final String
            EXTRA_STATUS = "com.dev.app.talal.madah.PlaylistManager.extra.STATUS"
    ;

    /**
     * The resource id of the string-array resource that contains the playlist item file names.
     */
    public static final String
            EXTRA_FILES_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID"
    ;

    /**
     * The resource id of the string-array resource that contains the playlist item titles.
     */
    public static final String
            EXTRA_TITLES_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID"
    ;

    /**
     * The resource id of the string-array resource that contains the playlist item descriptions.
     */
    public static final String
            EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
    ;

    /**
     * The resource id of the string-array resource that contains the playlist item types.
     */
    public static final String
            EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID"
    ;

    /**
     * The action prefix without its trailing dot, used as the SharedPreferences file name that
     * holds the persisted status.
     */
    public static final String
            SHARED_PREF_NAME = Audio475037_PlaylistManager.getActionPrefix().substring(0,
            Audio475037_PlaylistManager.getActionPrefix().length() - 1)
    ;

    /**
     * Key under which setStatus stores the PlaylistStatus enum name, which readStatus parses back.
     */
    public static final String
            SHARED_PREF_STATUS_KEY = "STATUS"
    ;

    // --------------- Helper static functions ---------------------------------------------------

    static Intent createLoadIntent(Context context, String name) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio475037_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, name);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // here never reports STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the status persisted by the last setStatus call. Returns UNKNOWN when nothing is
     * stored yet; a stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)) {
            String status = prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // The default passed to getString only applies if the key vanishes between contains
            // and getString.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * other components while the service runs on its worker thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every action, broadcast and preference name is derived from this string. Changing it renames
     * all of them together, and an already stored status would no longer be found.
     */
    public static String getActionPrefix() {
        return "com.dev.app.talal.madah.Audio475037.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // --------------- Instance variables --------------------------------------------------------

    /**
     * Local broadcast manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Current playlist status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * To be able to cancel the playlist operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * To be able to cancel playlist expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * flag indicating cancellation of the load/save.
     */
    private volatile boolean cancelled;

    // --------------- Constructors --------------------------------------------------------------

    public Audio475037_PlaylistManager() {
        // The name given to the IntentService worker thread. Intents are handled one at a time on
        // that thread, in arrival order.
        super("Audio475037_PlaylistManager");
    }

    /**
     * Loads the named playlist. Returns null when the load is cancelled, fails, is stale or the
     * file is missing; the reason is left in the persisted status.
     */
    private Playlist loadPlaylist(String nominalFileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before load so the loader's timestamp can be compared with the
                // moment this load began.
                long thisMillis = System.currentTimeMillis();
                loader.load(this, nominalFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Compare the loader's timestamp with the time the load began.
                    long dt = (thisMillis - loader.timestamp);

                    // If the maximum page age is greater than 0, we will test
                    // the age of the already loaded page
                    if (maxAgeMillis > 0) {
                        // A negative dt means the loader's timestamp is later than the start of
                        // this load. With maxAgeMillis 60000, a dt of 90000 is discarded as STALE.
                        if (dt < 0 || dt > maxAgeMillis) {
                            // The already loaded page is too old. Throw it
                            // away.
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }

                    // Status becomes FRESH only after readPlaylist returns, so observers never see FRESH
                    // for a playlist that is not yet built.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status. This catch must stay above the
                // IOException one, which would otherwise swallow it as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Null or empty arguments become ERROR_SAVING plus an error broadcast, so the caller gets an
     * answer on every path.
     */
    private void savePlaylist(Playlist playlist, String nominalFileName) {
        if (playlist == null || nominalFileName == null || "".equals(nominalFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(nominalFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field so that a CANCEL intent or onDestroy can reach this loader
            // while it saves.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, nominalFileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a "PLAYLIST SAVED" message
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, nominalFileName);
                    broadcaster.sendBroadcast(i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(nominalFileName, null);
                }
            }
        }
    }

    /**
     * Sets the in-memory status and persists it. commit writes synchronously, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so setStatus must be called before this method for
     * the broadcast to explain the failure.
     */
    private void broadcastError(String nominalFileName, String playlistId) {
        // Broadcast an "error" message
        Intent i = new Intent();
        i.setAction(Audio475037_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio475037_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (nominalFileName != null) {
            i.putExtra(Audio475037_PlaylistManager.EXTRA_FILENAME, nominalFileName);
        }
        if (playlistId != null) {
            i.putExtra(Audio475037_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // --------------- Overrides -----------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, so no broadcast may be sent before onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone so the file is not left half written. Loads and other
        // loader activity are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String nominalFileName = intent.getStringExtra(Audio475037_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the default max age is one day: 86400000 ms = 24 × 60
                // × 60 × 1000.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (nominalFileName == null || "".equals(nominalFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(nominalFileName, null);
                } else {
                    Playlist result = loadPlaylist(nominalFileName, maxAgeInMillis);

                    // Any cancel flag raised while loading turns the result into
                    // CANCELLED_LOADING, even when a playlist was built.
                    if (!cancelled && !(loader != null && loader.isCancelled())
                            && !(expander != null && expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                // Broadcast a "playlist loaded" message
                                Intent i = new Intent();
                                i.setAction(Audio475037_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared current playlist is replaced only when the load
                                // succeeds and no cancel flag is set.
                                setCurrentPlaylist(result);
                                i.putExtra(EXTRA_FILENAME, nominalFileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why there is no playlist, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, this.status.name());
                            i.putExtra(EXTRA_FILENAME, nominalFileName);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(nominalFileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the shared current playlist. With no current playlist it
                // fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist current = currentPlaylist;
                if (current != null) {
                    int srcFilesResId = 0;
                    int srcTitlesResId = 0;
                    int srcDescriptionsResId = 0;
                    int srcTypesResId = 0;
                    String playlistId = current.id;
                    srcFilesResId
                            = intent.getIntExtra(Audio475037_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    srcTitlesResId
                            = intent.getIntExtra(Audio475037_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    srcDescriptionsResId
                            = intent.getIntExtra(Audio475037_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    srcTypesResId
                            = intent.getIntExtra(Audio475037_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String nominalFileName
                            = intent.getStringExtra(Audio475037_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean doSave = !"".equals(nominalFileName)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander
                                    = new Playlist.PlaylistExpander(
                                    current.id, current.name
                            );
                            if (expander != null) {
                                // A resource id of 0 from a missing extra makes getStringArray
                                // throw Resources.NotFoundException.
                                String[] expansionFiles = r.getStringArray(srcFilesResId);
                                String[] expansionTitles = r.getStringArray(srcTitlesResId);
                                String[] expansionDescriptions = r.getStringArray(srcDescriptionsResId);
                                String[] expansionTypes = r.getStringArray(srcTypesResId);
                                // The expander carries over the current playlist's properties,
                                // and the tracks of the resource arrays are added to it.
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                expander.artwork = current.artwork;
                                result = expander.addTracks(
                                        expansionFiles, expansionTitles, expansionDescriptions,
                                        expansionTypes
                                ).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // reported as cancelled, not as an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            // Broadcast a "playlist expanded" message
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // The save runs on the same worker thread, right after the expanded
                        // broadcast, and its status overwrites EXPANDED.
                        if (doSave) {
                            savePlaylist(result, nominalFileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(Audio475037_PlaylistManager.EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * A CANCEL intent is handled here, on the main thread, because onHandleIntent would queue it
     * behind the very work it should cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf ends the service, so onDestroy also runs its cancellation steps.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
