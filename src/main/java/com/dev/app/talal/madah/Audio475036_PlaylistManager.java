/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action begins with getActionPrefix. Every
 * step records a PlaylistStatus in a volatile field and also in private SharedPreferences, so the
 * static query methods can read progress from any context without a service instance. A successful
 * load or expand stores its playlist in a static field, and later expand and save requests operate
 * on whatever is stored there. Cancel requests are handled in onStartCommand on the main thread:
 * it sets a flag and cancels the current loader and expander, and the worker checks these after
 * each step.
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

public class Audio475036_PlaylistManager extends IntentService {
    
    /**
     * Built from getActionPrefix when the class initialises; the same prefix also starts every
     * broadcast action sent here, such as prefix plus "broadcast.ERROR".
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD" ;
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND" ;
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE" ;
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL" ;

    /**
     * EXTRA_FILENAME names the file to load, and also the target file for a save or a save after
     * expanding.
     */
    static final String EXTRA_FILENAME = "com.dev.app.talal.madah.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name() string, which PlaylistStatus.valueOf turns back into the
     * constant.
     */
    static final String EXTRA_STATUS = "com.dev.app.talal.madah.PlaylistManager.extra.STATUS";
    
    /**
     * Set in onCreate, so broadcasts can be sent only after the service has been created; they are
     * delivered only inside this app's process.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread; volatile
     * makes the latest write visible to both.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced on every loadPlaylist and savePlaylist call, so a cancel affects only the loader
     * most recently created.
     */
    private volatile Playlist.PlaylistLoader fileIo; 
    
    /**
     * Created anew for each expand request and kept here so onStartCommand and onDestroy can
     * cancel it mid-expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts false for each new service instance and is only ever set to true, by a cancel request
     * in onStartCommand.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio475036_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio475036_PlaylistManager");
    }
    
    /*
     * IntentService methods
     */            
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During a save the loader is left alone so the write is not flagged cancelled; otherwise
        // an active load or save gets state CANCELLED, which loadPlaylist sees through
        // isCancelled.
        if(status != PlaylistStatus.SAVING && fileIo != null) {
            if(fileIo.isLoading() || fileIo.isSaving()) {
                fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled so the expand branch's isCancelled check
        // reports CANCELLED_EXPANDING.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService can deliver a null intent when the service is restarted, so there is
        // nothing to act on.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            final String filename       = intent.getStringExtra(Audio475036_PlaylistManager.EXTRA_FILENAME);
            // Without the extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
            // createLoadIntent always passes 0, which accepts a file of any age.
            final long maxAgeMillisecs  = intent.getLongExtra(Audio475036_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            
            // A null filename yields an error broadcast without a filename extra, because
            // broadcastError skips nulls; an empty one is sent as "".
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel from any of the three sources wins even when a playlist was read.
                if(cancelled || (fileIo !=null && fileIo.isCancelled()) || (expander != null && expander.isCancelled()) ){
                    // Cancelling the load takes precedence over publishing the result.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result covers not found, stale, failed, cancelled, or readPlaylist
                    // returning null; the status extra carries what loadPlaylist set, such as
                    // STALE or NOT_FOUND, so receivers can tell why.
                    if(playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                Audio475036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if(playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    Audio475036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist stored by an earlier load or expand; without one the
            // branch ends in ERROR_EXPANDING with an error broadcast carrying neither filename nor
            // id.
            final Playlist playlistToExpand = getCurrentPlaylist();
            if(playlistToExpand != null) {
                // Captured up front so cancel and error broadcasts name the playlist that was
                // asked to expand.
                final String originalPlaylistId = playlistToExpand.id; 
                
                    // Each missing extra defaults to 0, which is not a valid resource id, so all
                    // four must be supplied for getStringArray to find arrays.
                    final int filesResId            = intent.getIntExtra(Audio475036_PlaylistManager.EXTRA_FILES_RES_ID,0);
                    final int titlesResId           = intent.getIntExtra(Audio475036_PlaylistManager.EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId     = intent.getIntExtra(Audio475036_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId       = intent.getIntExtra(Audio475036_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
                    final String saveAsFilename     = intent.getStringExtra(Audio475036_PlaylistManager.EXTRA_FILENAME);
                    // True only when the flag extra is true and the filename is not ""; a null
                    // filename still passes here and savePlaylist then answers with ERROR_SAVING.
                    final boolean saveAfterExpanding     = 
                            !("".equals(saveAsFilename)) && 
                            intent.getBooleanExtra(Audio475036_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,false);
                         
                    final Playlist expandedPlaylist;
                    // Snapshot of the flag, so the check after expanding uses the same value as
                    // this branch.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if(cancelledBeforeExpanding) {
                        // Cancelling the expansion takes precedence over publishing the result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;  // Force processing past the expansion block.
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // Assigned to the field before any work so a cancel arriving during
                            // addTracks can reach it.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                            if(expander != null) {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                final String[] filesArray           = res.getStringArray(filesResId);
                                final String[] titlesArray          = res.getStringArray(titlesResId);
                                final String[] descriptionsArray    = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray      = res.getStringArray(trackTypesResId);

                                // Pass it all in!
                                expander.author        = playlistToExpand.author;
                                expander.description   = playlistToExpand.description;
                                expander.artwork       = playlistToExpand.artwork;
                                expander.category      = playlistToExpand.category;

                                expandedPlaylist = 
                                        expander.addTracks(
                                                filesArray, 
                                                titlesArray, 
                                                descriptionsArray, 
                                                trackTypesArray).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after build so a cancel that arrives during expansion discards the
                    // result instead of publishing it.
                    if(cancelledBeforeExpanding) {
                        // Already reported as cancelled above.
                    } else if(expander != null && expander.isCancelled()){
                        // Cancelling the expansion takes precedence over publishing the result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if(expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        } else  { 
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService is told about the expanded playlist, which keeps the
                            // original one's id and name.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null) {
                                
                                final Intent broadcast = new Intent();
                                broadcast.setAction(
                                        Audio475036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // Runs on the same worker thread right after expanding, so status goes
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and the saved
                            // broadcast follows the expanded one.
                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveAsFilename);
                            }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is stored as current; a null playlist or filename ends in
            // ERROR_SAVING.
            final Playlist currentPlaylist = getCurrentPlaylist();
            final String filename = 
                    intent.getStringExtra(
                            Audio475036_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                // Cancel load/expand immediately
                cancelled = true;
                if(fileIo !=null) {
                    fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the IntentService ends its worker queue, so intents still waiting are
                // dropped; the cancel intent itself reaches onHandleIntent only if it is queued in
                // time, and is ignored there.
                stopSelf(); // cancel any other PlaylistManager intents
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /*
     * action helper methods
     */         
    
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit load intent aimed at this service with no data URI.
        Intent intent = new Intent(
                Audio475036_PlaylistManager.ACTION_LOAD, 
                null, 
                context,
                Audio475036_PlaylistManager.class);
        intent.putExtra(
                Audio475036_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(
                Audio475036_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0); // Use any existing file, no matter what its age.
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
     * enough; every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileIo = new Playlist.PlaylistLoader();
        if(fileIo != null) {
            try {
                // Taken before loading, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                fileIo.load(this, filename);
                if(fileIo.isCancelled() || fileIo.hasFailed()) {
                    // load was cancelled or failed.
                } else {
                    long age = now - fileIo.timestamp;
                    // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the file is STALE; a timestamp after now
                    // gives a negative age, also STALE unless the maximum is 0 or less.
                    if ((maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))) {
                        playlist = fileIo.readPlaylist(this);
                        // This status is set even if readPlaylist returns null.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or the
                // second catch would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Checks its inputs, writes through a new loader, and reports the outcome either as
     * PLAYLIST_SAVED or as an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileIo makes any later cancel or onDestroy target this save rather than an
            // earlier load.
            fileIo = new Playlist.PlaylistLoader(playlist);
            if(fileIo != null) {
                try {
                    fileIo.save(this, filename);
                    // Reached only when save returned without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio475036_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            Audio475036_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /*
     * general helper methods
     */         
    
    public static String getActionPrefix() {
        return "com.dev.app.talal.madah.Audio475036.PlaylistManager.";
    }
    
    /**
     * Reads the status persisted by setStatus, so any activity or service context can query it;
     * with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.dev.app.talal.madah.Audio475036.PlaylistManager", 
                MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS")) {

            String statusName = preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // The stored string must be the exact name of a PlaylistStatus constant for valueOf to
            // resolve it.
            retVal = PlaylistStatus.valueOf(statusName);
        }
        return retVal;
    }
    
    /**
     * Uses the same preferences file and "STATUS" key that readStatus reads.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        SharedPreferences preferences = this
                .getSharedPreferences("com.dev.app.talal.madah.Audio475036.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences
                    .edit();
            if (editor != null) {
                editor.putString("STATUS", statusToSet.name());
                // commit writes synchronously, so a reader sees the new status as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the error or cancel status first,
     * as every call here does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(
                Audio475036_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(Audio475036_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    

    /*
     *  status queries and current playlist access
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reflects the last status written to preferences, whether or not the service is running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Not synchronized; the worker thread writes it and other threads may read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
}
