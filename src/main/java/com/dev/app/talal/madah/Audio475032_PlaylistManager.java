/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. A load
 * reads a stored playlist and rejects it if it is older than the allowed age; on success it goes
 * into the static currentPlaylist. An expand needs that field to be set. It builds a larger
 * playlist from four string-array resources, replaces the field with it, and may then save it. A
 * save writes currentPlaylist to a file. Each status change is kept in a volatile field and in
 * private shared preferences, so other components can poll it through readStatus, while a cancel
 * request is acted on in onStartCommand by flagging the worker's loader and expander.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio475032_PlaylistManager extends IntentService {

  /**
   * Every broadcast action sent here (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
   * PLAYLIST_SAVED, ERROR) also starts with this prefix, and getActionPrefix exposes it so
   * receivers can build those names.
   */
  private static final String ACTION_PREFIX =
          "com.dev.app.talal.madah.Audio475032.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Extra keys use a different prefix from the actions, and the same keys appear both in request
   * intents and in outgoing broadcasts.
   */
  private static final String EXTRA_PREFIX =
          "com.dev.app.talal.madah.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Names the shared preferences file where setStatus writes the status under WORK_STATUS_KEY and
   * readStatus reads it back.
   */
  private static final String PACKAGE_NAME =
          "com.dev.app.talal.madah.Audio475032.PlaylistManager";
  private static final String WORK_STATUS_KEY = "STATUS";

  // Default maximum age of a loaded playlist: one day.
  private static final long AGE_TIMEOUT = 86400000L;

  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
   * its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These fields hold the loader and expander of the current or latest request, so onStartCommand
   * and onDestroy can flag them cancelled from another thread.
   */
  private volatile Playlist.PlaylistLoader playlistStorage;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Static, so it outlives this service instance; load and expand replace it, while expand and
   * save read it.
   */
  private static Playlist currentPlaylist;

  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Audio475032_PlaylistManager() {

    super("Audio475032_PlaylistManager");
  }

  @Override
  public void onCreate() {

    super.onCreate();
    // Obtained before any intent is handled; broadcasts through it reach only receivers registered
    // in this app's process.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // This runs on the main thread, so a cancel takes effect at once instead of waiting behind the
    // request the worker is running.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStorage != null) {
          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed to the superclass and queued, but onHandleIntent matches
    // no action for it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {

    // A loader that is busy loading or saving is flagged cancelled, except when the recorded
    // status is SAVING, which leaves a save that is under way untouched.
    if (status != PlaylistStatus.SAVING
            && playlistStorage != null
            && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
      playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null
            && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    Playlist playlist = null;
    String filename;
    long maxAgeMillis;
    String playlistId;

    if (intent != null) {
      final String action = intent.getAction();
      // If the max-age extra is absent it defaults to AGE_TIMEOUT; createLoadIntent passes 0,
      // which loadPlaylist treats as no age limit.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_TIMEOUT);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after loadPlaylist returns and wins over any playlist it
        // produced. playlistExpander may still be the one left by an earlier expand.
        if (cancelled ||
                (playlistStorage != null && playlistStorage.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // A null result without cancellation means stale, not found or failed, and the broadcast
          // carries the status loadPlaylist set, e.g. STALE.
          if (playlist == null) {
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(
                    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
          } else {
            if (playlist != null) {
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(
                      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast, so a receiver calling getCurrentPlaylist sees the
              // new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever a previous load, expand or setCurrentPlaylist left in the static field.
        playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = playlist.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename or an absent flag gives false. A null filename with the flag set gives
        // true, because !"".equals(null) is true, and savePlaylist then reports ERROR_SAVING.
        boolean saveIt = ! "".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          playlist = null;
          return;
        } else if (playlist == null) {
          playlist = null;
        } else {
          Resources resources = getResources();
          if (resources == null) {
            playlist = null;
          } else {
            // Each expand makes a new expander and publishes it in the field so a cancel can reach
            // it during the build.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                    playlist.name);
            if (playlistExpander == null) {
              playlist = null;
            } else {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Metadata is copied before tracks are added, so the built playlist keeps the
              // original description, category, author and artwork.
              playlistExpander.description = playlist.description;
              playlistExpander.category = playlist.category;
              playlistExpander.author = playlist.author;
              playlistExpander.artwork = playlist.artwork;
              playlist = playlistExpander.
                      addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Expander cancellation is tested first, so a cancel during the build is reported as
        // CANCELLED_EXPANDING rather than as an error.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);
          // This is called with the expanded playlist before currentPlaylist is replaced in
          // the block below.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The field is replaced before any save; the save itself uses the local playlist.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
          }
          if (saveIt) {
            savePlaylist(playlist, filename);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Whatever currentPlaylist holds is saved; a null playlist or a missing filename ends in
        // ERROR_SAVING inside savePlaylist.
        playlist = currentPlaylist;
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist = null;
    playlistStorage = new Playlist.PlaylistLoader();
    if (playlistStorage != null) {
      try {
        // The time is taken before loading, so age is measured from the start of the request.
        long currentTimeMillis = System.currentTimeMillis();
        playlistStorage.load(this, filename);
        // Returns null without changing status (still LOADING), leaving onHandleIntent to decide
        // between cancelled and not loaded.
        if (playlistStorage.isCancelled() ||
                playlistStorage.hasFailed()) {
          return playlist;
        }
        // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms old gives elapsed > max, so
        // STALE. A timestamp in the future gives a negative elapsed value and is also stale. With
        // maxAgeMillis 0 the check is skipped.
        long elapsedTimeMillis = currentTimeMillis - playlistStorage.timestamp;
        if (maxAgeMillis > 0 &&
                (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        } else {
          // The playlist is read only after the age check passes, and AudioService is told before
          // the caller broadcasts.
          playlist = playlistStorage.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The new loader replaces playlistStorage, and status SAVING keeps onDestroy from flagging it.
    playlistStorage = new Playlist.PlaylistLoader(playlist);
    if (playlistStorage == null) {
      return;
    }
    try {
      // On IOException no SAVED broadcast is sent; an ERROR broadcast with ERROR_SAVING is sent
      // instead.
      playlistStorage.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      final Intent savedIntent = new Intent();
      savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(savedIntent);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so a readStatus from another component sees the value once this
   * returns.
   */
  private void setStatus(final PlaylistStatus thisStatus) {
    status = thisStatus;
    SharedPreferences sharedPreferences =
            getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(WORK_STATUS_KEY, thisStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent sendIntent = new Intent();
    sendIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes the status from the field, so callers set it first, as each caller here does.
    sendIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      sendIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(sendIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Builds an explicit LOAD request for this service with the age check turned off.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio475032_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Hack not to do age checking.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static PlaylistStatus readStatus(ContextWrapper host) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = host.getSharedPreferences(PACKAGE_NAME,
            MODE_PRIVATE);
    // A missing key or preferences file yields UNKNOWN. The stored string always comes from
    // setStatus via name(), so valueOf finds a matching constant.
    if (sharedPreferences != null &&
            sharedPreferences.contains(WORK_STATUS_KEY))
      status = PlaylistStatus.valueOf(
              sharedPreferences.getString(WORK_STATUS_KEY,
                      PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper host) {
    return readStatus(host) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper host) {
    PlaylistStatus status = readStatus(host);
    // EXPANDING counts here and also in isSaving, so during an expand both report true.
    return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper host) {
    PlaylistStatus status = readStatus(host);
    return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
