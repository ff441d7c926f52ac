package com.dev.app.talal.madah;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and, by being passed to PlaylistAdapter in
 * refreshTrackList, as the row-click and context-menu listener; a row click ends in playTrackAt, a
 * context menu entry in onContextItemSelected.
 */
public class Audio475034
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener
{
  private static boolean defaultEnabled = true;
  /**
   * One checker shared by all instances; isParentReachable is its only caller in this class,
   * passing the "material" key.
   */
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder in playerConnection and cleared only in onDestroy; it stays null until the
   * asynchronous bind completes, which is why the click, menu and receiver paths test it before
   * use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Filled by cacheConnection; while it is null the cache menu actions fall back to starting
   * AudioCacheService with an explicit intent, and CacheSyncTask skips its whole pass.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop, so a cache pass does not run on after the activity stops.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and reapplied
   * by onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings feed the info dialog (id 2) row by row; setTrackInfo writes them and
   * they are saved in the instance state, so a recreated activity can redraw the dialog without
   * fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog reads
   * it to start the fetch, and it is parcelled into the saved state so it survives recreation.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running fetch for pendingTrackInfoItem; the progress dialog's cancel listener and onDestroy
   * cancel it, and showTrackInfo clears it once a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL compared by isNewHtml; when a live stream's uri equals it, onPrepareDialog skips the
   * metadata fetch and posts the title-only info instead. Saved under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need expansion; it decides
   * whether the playlist goes through the manager service in onCreate, onRestart and onStop, and
   * it is kept in the saved state.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as both the playlist and the service are present;
   * onServiceConnected and refreshTrackList clear it after their attempt, and onCreate resets it.
   */
  private boolean playFirstPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean configChanging;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * The toolbar refresh item, present only when needRefresh kept it in onCreateOptionsMenu; its
   * action view is expanded to show progress.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before the menu existed; onCreateOptionsMenu starts the
   * spinner when it finds this set, and the flag is saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Keeps the refresh menu item; onCreate sets it for expandable playlists only.
   */
  private boolean needRefresh;
  /**
   * True while the info dialog is meant to be on screen; its OK and cancel handlers clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * The local playlist object can be replaced by the service's own instance in onServiceConnected
   * or by a manager result in PlaylistManagerReceiver, so a reference to it held elsewhere can go
   * stale.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheRequest cacheHelper;
  /**
   * View fields are looked up lazily and cached; onStop nulls the title view and seek bar so they
   * are looked up again on the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate fills it from AppNameHelper; it selects the app name used in share text when
   * a track gives no text.
   */
  int appNameResId = -1;
  /**
   * -1 in both means no pending ringtone request; pendingRequestType holds the track index the
   * request is for.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  /**
   * Read from PodcastPreferences in onStart; the intents built in this class pass player type 0
   * regardless.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast.
   */
  private Toast toast = null;
  /**
   * Tints for the player buttons, labels and indicators; applyThemeColors overwrites both in
   * onCreate and again when the toolbar swatch is ready.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart does
   * not bind a second time; onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the context menu entries and the share action; they start true and nothing in
   * this class changes them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blinker tick to alternate the elapsed-time label.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
   * onServiceConnected or refreshTrackList finds both playlist and service first consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  
  /**
   * The connection can arrive before or after the playlist exists, so this callback both refreshes
   * the UI and reconciles playlists and any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder)
    {
      // The binder is the app's ServiceBinder, so the running service object is read from its
      // serviceRef.
      Audio475034.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      Audio475034.this.serviceBound = true;
      // Refreshing first draws the seek bar and title for whatever the service is already playing,
      // before any playlist is handed over.
      Audio475034.this.refreshPlayerUi();
      // A service paused on this playlist restarts the blinking elapsed-time label, as the Paused
      // broadcast would.
      if ((Audio475034.this.audioService != null) && (Audio475034.this.isPlayingCurrentPlaylist()) && (Audio475034.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) && (Audio475034.this.titleBlinker != null)) {
        Audio475034.this.titleBlinker.start();
      }
      // Three cases: the service holds a non-empty playlist the same as ours, so the activity
      // adopts the service's instance and both share one object with its current index; the
      // service's playlist is null or empty, so it receives ours; or it holds a different
      // non-empty playlist, which is left untouched.
      if ((Audio475034.this.playlist != null) && (Audio475034.this.audioService != null))
      {
        Playlist servicePlaylist = Audio475034.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio475034.this.playlist.isSameAs(servicePlaylist))
          {
            Audio475034.this.playlist = servicePlaylist;
            Audio475034.this.audioService.startIndex = 0;
            Audio475034.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio475034.this.trackList.getAdapter();
            if (adapter != null) {
              // The adapter is pointed at the adopted instance so the list shows the same object
              // the service advances.
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The same startIndex and auto-play resets that playTrackAt performs before starting a
          // track.
          Audio475034.this.audioService.setPlaylist(Audio475034.this.playlist);
          Audio475034.this.audioService.startIndex = 0;
          Audio475034.this.audioService.setAutoPlay(false);
        }
        // An explicit auto-play track wins over playFirstPending, and both are cleared so a later
        // reconnect does not start playback again; a launch with AutoPlayTrack 3 calls
        // playTrackAt(3) once and leaves -1 behind.
        if (Audio475034.this.autoPlayTrack >= 0)
        {
          Audio475034.this.playTrackAt(Audio475034.this.autoPlayTrack);
          Audio475034.this.autoPlayTrack = -1;
          Audio475034.this.playFirstPending = false;
        }
        else if (Audio475034.this.playFirstPending)
        {
          Audio475034.this.playTrackAt(0);
          Audio475034.this.playFirstPending = false;
        }
      }
      // The indicators are redrawn from the stored preferences, not from the service's playlist.
      Audio475034.this.updateShuffleIndicator(Audio475034.this.getShuffleMode());
      Audio475034.this.updateRepeatIndicator(Audio475034.this.getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName comp)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audio475034.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder)
    {
      // The cache service object is read from the binder the same way as for the player.
      Audio475034.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      Audio475034.this.cacheBound = true;
      // The service is told which cache data file to use and which per-activity file to preload.
      Audio475034.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Audio475034.this.audioCacheService.preload("Audio475034_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName comp)
    {
      Audio475034.this.cacheBound = false;
      // cacheHelper is dropped with the connection; audioCacheService keeps its reference.
      Audio475034.this.cacheHelper = null;
    }
  };
  /**
   * Each call flips the elapsed-time label between visible and invisible, using titleBlinkVisible
   * as the phase; how often it is called is up to Blinker. stopTitleBlink stops it and forces the
   * label visible.
   */
  private Blinker titleBlinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio475034.this.currentTimeView != null)
      {
        if (Audio475034.this.titleBlinkVisible) {
          Audio475034.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio475034.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio475034.this.titleBlinkVisible = !Audio475034.this.titleBlinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays; it reposts itself only when isPlaying is true,
   * so it stops on pause or stop, and refreshPlayerUi starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio475034.this.audioService != null) && (Audio475034.this.seekBar != null))
      {
        int position = Audio475034.this.audioService.getPosition();
        // -1 means the service has no position; the label then shows 0:00.
        if (position != -1)
        {
          Audio475034.this.seekBar.setProgress(position);
          Audio475034.this.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          Audio475034.this.seekBar.setProgress(position);
          Audio475034.this.setCurrentTime("0:00");
        }
        if (Audio475034.this.audioService.isPlaying()) {
          Audio475034.this.seekBar.postDelayed(Audio475034.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share and now-playing sentence for an item. Artist, album and year follow the title
   * in parentheses, in that order, comma-separated, skipping empty ones: title "Song", artist "A",
   * year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)". Remote items append
   * their uri, and an item without a title falls back to its uri alone.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String titleWithDetails = title + " (";
          if (hasArtist)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              titleWithDetails = titleWithDetails + year;
            }
          }
          else
          {
            titleWithDetails = titleWithDetails + album;
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          title = titleWithDetails + ")";
        }
        if (item.isRemote()) {
          // title is non-empty in this branch, so a space always separates it from the uri.
          nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          nowPlaying = title;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        nowPlaying = item.uri;
      }
    }
    // An empty text stays empty instead of being wrapped in listening_to, so callers can detect it
    // and substitute the app name.
    return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
  }
  
  /**
   * requestCode is the request code (1 ringtone, 2 notification, 3 alarm) and trackIndex the track
   * index. Both are kept in pending fields because the grant arrives later in
   * onRequestPermissionsResult or the dialog callbacks.
   */
  private void requestStorageForRingtone(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = trackIndex;
    // A result other than 0 (PERMISSION_GRANTED) means write access to external storage is still
    // missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When Android advises showing a rationale, a yes/no dialog explains the need first, and the
      // system request is made only on yes.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is the positive button; pendingRequestCode becomes the request code, so
            // onRequestPermissionsResult can map the grant back to the ringtone type.
            case -1: 
              ActivityCompat.requestPermissions(Audio475034.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio475034.this.pendingRequestCode);
              return;
            // No, or any other button, abandons the request.
            default: 
              Audio475034.this.pendingRequestCode = -1;
              Audio475034.this.pendingRequestType = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio475034.this.pendingRequestCode = -1;
            Audio475034.this.pendingRequestType = -1;
          }
        });
        return;
      }
      // Direct request; the pending fields stay set until onRequestPermissionsResult reads and
      // clears them.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission is already held: request codes 1, 2 and 3 become ringtone types 1, 2 and 4, which
    // ringtoneTypeName labels ringtone, notification sound and alarm sound.
    switch (requestCode)
    {
    case 1: 
      setAsRingtone(trackIndex, 1);
      break;
    case 2: 
      setAsRingtone(trackIndex, 2);
      break;
    case 3: 
      setAsRingtone(trackIndex, 4);
      break;
    default: 
      break;
    }
    // Cleared here because no asynchronous callback follows on this path.
    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }
  
  /**
   * maxAgeMillis is the maximum age of the saved playlist file in milliseconds. 0 forces a fresh
   * load.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // The manager service gets the file name and maximum age and answers with PLAYLIST_LOADED,
    // handled by PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, on which the receiver expands
    // the playlist instead.
    Intent intent = new Intent("com.dev.app.talal.madah.Audio475034.PlaylistManager.action.LOAD", null, this, Audio475034_PlaylistManager.class);
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475034_playlist.json");
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  // Fills the track info fields from the item and the stream metadata, if any.
  private void setTrackInfo(AudioItem item, LoadResult result)
  {
    String streamInfo;
    // LoadResult.empty() is the no-metadata marker. With it, only the item title is used and the
    // stream section stays empty, so the dialog hides it.
    if ((result != null) && (result != LoadResult.empty()))
    {
      // Platform line separator, used to stack the title and the stream lines.
      String lineSep = System.getProperty("line.separator");
      // A known song title goes under the item title after a blank line: item "Radio X" playing
      // "Tune" gives "Radio X", an empty line, then "Tune".
      this.trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + result.getSongTitle() : item.title);
      // Online or offline status, then current and unique listeners, peak, maximum and bitrate,
      // one per line, formatted from string resources.
      streamInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
          + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSep
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSep
          + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSep
          + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
    }
    else
    {
      this.trackInfoTitle = item.title;
      streamInfo = "";
    }
    this.trackInfoShoutcast = streamInfo;
    // Artist, album and year are blanked for every item passing through here, so onPrepareDialog
    // hides those rows.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Entry point for a finished info fetch. Posting to the main handler keeps the dialog work on
   * the UI thread whichever thread calls it; the runnable removes the progress dialog (id 3),
   * fills the fields and shows the info dialog (id 2), whose onPrepareDialog reads those fields.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    // Cleared before posting, so cancelling the progress dialog in the meantime finds no task to
    // cancel.
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog rather than dismiss, so the progress dialog is created afresh the next
          // time it is shown.
          Audio475034.this.removeDialog(3);
          Audio475034.this.setTrackInfo(item, result);
          // The new dialog opens at its top.
          Audio475034.this.trackInfoScrollY = 0;
          Audio475034.this.showingTrackInfo = true;
          Audio475034.this.showDialog(2);
          Audio475034.this.isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
   * set the plain shuffle icon tinted secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.secondaryColor;
        break;
      case SHUFFLE: 
        color = this.primaryColor;
        break;
      default: 
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to both our playlist and the service's playlist, persists it, and shows
   * message when it is non-empty. Menu callers pass null to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Only SHUFFLE calls shuffle(); switching to SEQUENTIAL changes the mode field without any
    // reordering call here.
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled on its own only when the local playlist is missing or
      // holds different tracks; with the same tracks it is not shuffled a second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameTracks(this.playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored by enum name; getShuffleMode parses it back with valueOf, so renaming a constant
        // makes stored values unreadable.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes to disk before returning.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both in primaryColor; the SRC_IN filter after the switch sets the
   * final tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      case ONE_TRACK: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.primaryColor;
        break;
      case ALL_TRACKS: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        color = this.primaryColor;
        break;
      default: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Same order as setShuffleMode: service, local playlist, indicator, stored name under
   * REPEAT_MODE, then the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share clickListener, which tells them apart by which (-1 for yes); back or an
   * outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The pause button shows only when playing and the service is on this playlist. Otherwise play
   * shows.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Asks the cache service for the on-disk path of a cached file name and checks that the file
   * exists; false without a cache service or a name.
   */
  private boolean isCacheFilePresent(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getCachePath(path)).exists());
  }
  
  // Drops the last info dialog, so the next one is built anew for the new track
  void resetTrackInfo()
  {
    removeDialog(2);
  }
  
  // New info opens scrolled to its top
  void refreshTrackInfoViews()
  {
    this.trackInfoScrollY = 0;
  }
  
  // The fetch is over, so cancelling the progress dialog no longer targets a finished task
  void prepareTrackInfoDialog()
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
  }
  
  /**
   * True for any non-null url that differs from lastBadHtml, so with no recorded URL every stream
   * is fetched.
   */
  private boolean isNewHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Stores the pending request and asks for confirmation before sending the user to the system
   * write-settings page; the return arrives in onActivityResult with code 50, which continues into
   * requestStorageForRingtone.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI opens the page for this app rather than a list of all apps.
          intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
          Audio475034.this.startActivityForResult(intent, 50);
          return;
        default: 
          Audio475034.this.pendingRequestCode = -1;
          Audio475034.this.pendingRequestType = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio475034.this.pendingRequestCode = -1;
        Audio475034.this.pendingRequestType = -1;
      }
    });
  }
  
  // Points the service at the reloaded playlist, keeping the current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new playlist.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // If the service's playlist is not equal to the local one but is the same as the new one,
        // the service's current track is located in the new playlist; if it is neither, the method
        // returns and the service keeps its own playlist.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when its item matches what the service is playing;
          // otherwise the playing item is searched in the new playlist, first as an item, then by
          // uri. Service index 4 whose item differs from a playing track now at index 2 gives 2.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so the new object reports the same playing or paused state.
        newPlaylist.playerState = this.audioService.getPlayerState();
      }
      // Also reached when the service had no playlist at all; it then simply receives the new one.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * One Toast is reused: its text is replaced and it is shown again.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * A color of -1 means no color was supplied. The primary color is then taken as a contrast color
   * from the toolbar theme. If that theme attribute is missing, the previous primaryColor stays.
   * The secondary color is a blend of the theme colors with the primary color, used for the
   * inactive shuffle and repeat indicators.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this, themeRes));
        this.primaryColor = color;
      }
    }
    else
    {
      this.primaryColor = color;
    }
    // Start from the primary color so the secondary one is defined even when no toolbar theme
    // resolves.
    this.secondaryColor = this.primaryColor;
    int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this, themeRes), this.primaryColor);
    }
    // Transport buttons and time labels take primaryColor, the shuffle and repeat indicators
    // secondaryColor; the indicator update methods later retint those by mode.
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.primaryColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.primaryColor);
    }
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
   * and telephony for type 1 only; each failure ends in a long toast. On success
   * SetRingtoneService gets the item, the playlist folder and the type; its results come back as
   * broadcasts registered in onStart.
   */
  private void setAsRingtone(int trackIndex, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          // Live streams are refused for every type.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the phone ringtone needs telephony; notification and alarm sounds are allowed on
          // devices without a phone radio.
          if ((!hasTelephony()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Cached label lookup, as in setCurrentTime and setTrackTitle.
   */
  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }
  
  /**
   * Starts a track by index: the local playlist moves its cursor, the item is read through the
   * adapter, and the playlist is handed to the service before a play intent with TRACK_INDEX.
   * Without a service or an item at that index nothing starts, though the cursor has already
   * moved.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      // The action string and class come from the service object, so the intent targets the bound
      // service's own class.
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", index);
      startService(intent);
      // Forgets the cached title view so the next setTrackTitle looks it up again.
      this.trackTitleView = null;
      // When not bound, binding with the same intent lets onServiceConnected refresh the UI; when
      // bound, the UI is refreshed now.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }
  
  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }
  
  /**
   * Yields "audio_event".
   */
  private static String analyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps the type values used by setAsRingtone: 1 ringtone, 2 notification sound, 4 alarm sound;
   * any other value throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int type)
  {
    int label;
    if (type != 4)
    {
      switch (type)
      {
      case 1: 
        label = R.string.ringtone;
        break;
      case 2: 
        label = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      label = R.string.alarm_sound;
    }
    return getString(label);
  }
  
  /**
   * statusText is kept even when the view is missing, because it is saved in the instance state
   * and compared against the no_track string by the receivers and refreshPlayerUi.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Asks the manager service to rebuild the playlist from the resource arrays and save it
   * afterwards. The manager is first given a playlist built from this activity's name, id and
   * current modes, then the array resource ids; the reply is PLAYLIST_EXPANDED or an ERROR with
   * ERROR_EXPANDING, and either stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dev.app.talal.madah.Audio475034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475034_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio475034/playlist_905366_532887_475034";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // The class name serves as playlist id, the same id onCreate gives a playlist built directly
    // from the arrays.
    expander.id = getClass().getName();
    Audio475034_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475034_track_files);
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475034_track_titles);
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475034_track_descriptions);
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475034_track_types);
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475034_playlist.json");
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }
  
  /**
   * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
   * saved scroll position. Pending auto-play runs only when the service is stopped, or paused on a
   * different playlist, so a track that is playing, or paused on this playlist, is not restarted.
   */
  private void refreshTrackList()
  {
    if (this.trackList == null) {
      return;
    }
    if (this.trackList.getAdapter() == null)
    {
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio475034));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Row index written by savePlaylistPosition in onPause; 0 when none was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean serviceOwnsPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!serviceOwnsPlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        // Cleared even when playback was not started, so the launch request is used at most once.
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.playFirstPending) {
          return;
        }
        boolean serviceOwnsPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!serviceOwnsPlaylist))) {
          playTrackAt(0);
        }
      }
      this.playFirstPending = false;
    }
  }
  
  /**
   * Named file holding shuffle and repeat modes; list position and player state go to the
   * activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * With preferences present, the stored name or the OFF default is returned; the playlist,
   * service and OFF fallbacks apply only if getPrefs yields null. A stored string that is not a
   * RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as default and the same valueOf rule.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * player state name and current index.
   */
  private void savePlaylistPosition()
  {
    if (this.layoutManager != null)
    {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Gate for the receivers and controls: true only when both exist and the service's playlist is
   * the same as the local one.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // From API 23 changing system settings needs separately granted write-settings access; earlier
    // versions are treated as allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager is treated
   * as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Expands the refresh item's action view as the progress indicator when the menu exists;
   * otherwise sets refreshSpinning so onCreateOptionsMenu starts it later.
   */
  private void showRefreshProgress()
  {
    boolean deferred;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      deferred = false;
    }
    else
    {
      deferred = true;
    }
    this.refreshSpinning = deferred;
  }
  
  /**
   * Collapses the spinner if shown and drops any deferred request.
   */
  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshSpinning = false;
  }
  
  /**
   * Redraws seek bar, times, title and buttons from the service. The seek bar is looked up on
   * every call because onStop nulls it; if the layout has none, nothing is updated.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      // Only a service playing this activity's playlist drives the controls; otherwise they are
      // reset to an idle, disabled state.
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          // The range is the service's duration, so positions from getPosition can be set directly
          // as progress.
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when none has been shown or it reads no_track, so a text
          // set by a now-playing broadcast is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String currentText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentText = "0:00";
          }
          setCurrentTime(currentText);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            // Starts the once-a-second progress poll.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Reattached on each refresh; a user drag seeks the service only while it plays this
        // playlist, but the elapsed label always follows the thumb.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio475034.this.audioService != null))
            {
              if (Audio475034.this.isPlayingCurrentPlaylist()) {
                Audio475034.this.audioService.seekTo(progress);
              }
              Audio475034.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Idle state; the adapter is redrawn so the rows reflect the idle player.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = this.trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The playlist reaches the manager through its static current-playlist slot, set before the SAVE
   * intent is sent; expandPlaylist and PlaylistManagerReceiver use the same slot.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.dev.app.talal.madah.Audio475034.PlaylistManager.action.SAVE", null, this, Audio475034_PlaylistManager.class);
    intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475034_playlist.json");
    Audio475034_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Forcing the label visible keeps a stop during the hidden phase from leaving it invisible; it
   * acts only once the label has been looked up.
   */
  private void stopTitleBlink()
  {
    if ((this.titleBlinker != null) && (this.currentTimeView != null))
    {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Negative positions, such as a row with no adapter position, are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The group id encodes the action and the item id the row position, which onContextItemSelected
   * decodes. Group 6 is track info, 1 ringtone (offered only with telephony), 2 notification, 3
   * alarm and 4 share; a null item still gets the actions, under a generic header.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio475034_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Code 50 is the return from the write-settings page; access is re-checked directly, and if
   * granted the stored request continues into the storage permission step, otherwise it is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestType != -1)) {
          requestStorageForRingtone(this.pendingRequestCode, this.pendingRequestType);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
      }
    }
    // Forwarded for every code, so the superclass still sees its own results.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      // Play hands over the playlist and starts its current index, or 0 without a playlist;
      // nothing happens before the service is bound.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        startIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        startIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
        startService(startIntent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // With the service on this playlist the service changes tracks; otherwise only the local
      // cursor moves and the list is redrawn, so the next play starts from there.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      switch (getRepeatMode())
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    // An item id of -1 carries no track position, so the superclass handles it.
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: the item is remembered and the progress dialog shown; onPrepareDialog for id 3
    // starts the actual fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(trackIndex);
        if (selectedItem != null)
        {
          selectedItem.type.isLiveStream();
          this.pendingTrackInfoItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Ringtone, notification and alarm go through two steps, write-settings access first and
    // storage permission second, each resuming from its result callback with the pending fields.
    case 1: 
      if (this.ringtoneMenuEnabled)
      {
        if (canWriteSettings()) {
          requestStorageForRingtone(1, trackIndex);
        } else {
          requestWriteSettingsPermission(1, trackIndex);
        }
        return true;
      }
      break;
    case 2: 
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings()) {
          requestStorageForRingtone(2, trackIndex);
        } else {
          requestWriteSettingsPermission(2, trackIndex);
        }
        return true;
      }
      break;
    case 3: 
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings()) {
          requestStorageForRingtone(3, trackIndex);
        } else {
          requestWriteSettingsPermission(3, trackIndex);
        }
        return true;
      }
      break;
    case 4: 
      if (this.shareMenuEnabled)
      {
        // Share sends plain text through ACTION_SEND, falling back to the app name sentence when
        // the item gives no text; a missing item or playlist shows a toast and sends nothing.
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem selectedItem = this.playlist.getItem(trackIndex);
          if (selectedItem != null)
          {
            String nowPlayingText = buildNowPlayingText(selectedItem);
            String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getName(this, this.appNameResId)) : nowPlayingText;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    // Download and play: a PendingIntent to AudioService's PLAY action carries the track index,
    // player type, playlist id, manager action prefix, title and a second PendingIntent that
    // reloads the saved playlist, and is handed to the cache service as its autoplay intent.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(trackIndex);
        if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream()))
        {
          // Fresh request codes keep each PendingIntent distinct, since Android matches
          // PendingIntents by request code and intent but not by extras, and flags 0 would
          // otherwise return an earlier one with its old extras.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = selectedItem.title;
          Intent playIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX", Audio475034_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", title);
          }
          Intent loadIntent = Audio475034_PlaylistManager.createLoadIntent(this, "Audio475034_playlist.json");
          playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    // Queues a download without autoplay, directly or by intent.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(trackIndex);
        if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.queueDownload(selectedItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
          downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    // Cancel needs a bound cache service; without it the case does nothing.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem selectedItem = this.playlist.getItem(trackIndex);
        if (selectedItem != null)
        {
          this.audioCacheService.cancelDownload(selectedItem.uri);
          return true;
        }
      }
      break;
    // Both groups play the track as a row click would.
    case 14: 
    case 15: 
      playTrackAt(trackIndex);
      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop act only on the row that is the service's current track on this playlist.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    // Restart: for the current track on this playlist the service seeks to 0; in both branches the
    // cached progress for the uri is reset to 0 when the cache service is bound, and the list is
    // redrawn.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean updated = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
          }
          updated = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
          updated = true;
        }
        if (updated)
        {
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Deletes the cached file, directly or by intent.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem selectedItem = this.playlist.getItem(trackIndex);
        if (selectedItem != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteCachedFile(selectedItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    // Cases that break out without acting still report the item as consumed.
    return true;
  }
  
  /**
   * Inflates the player controls, wires the buttons, restores saved state, obtains the playlist in
   * one of three ways, then applies theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio475034_activity_title);
    // The controls come from a ViewStub; if inflation returns nothing the stub is hidden.
    ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlStub != null)
    {
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(View.NO_ID);
      if (controlStub.inflate() == null) {
        controlStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.trackList = ((RecyclerView)findViewById(R.id.recycler));
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppNameHelper.getDefaultIndex(this);
    }
    boolean restoringTrackInfo;
    // Restores the dialog and title state saved in onSaveInstanceState; a parcelled pending item
    // counts as restoring track info even when the dialog flag was false.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent launchIntent = getIntent();
    if (launchIntent != null)
    {
      // -1 when the intent carries no auto-play request.
      this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstPending = false;
    // When the manager is not already loading: an expandable playlist is loaded from its saved
    // file with a 24-hour limit (86400000 ms = 24 × 60 × 60 × 1000), or limit 0 while track info
    // is shown or restored; a fixed playlist is built from the resource arrays at once.
    if (!Audio475034_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475034_track_types, R.array.Audio475034_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio475034/playlist_905366_532887_475034";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio475034_track_files, R.array.Audio475034_track_titles, R.array.Audio475034_track_descriptions, R.array.Audio475034_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.id = getClass().getName();
        this.playlist = resourceExpander.build();
        // audioService is still null here, as binding starts in onStart, so pending auto-play
        // waits for onServiceConnected.
        refreshTrackList();
      }
    }
    else
    {
      // A load is already running: only the flags are set and that load's broadcast delivers the
      // playlist; a running expansion gets the spinner.
      if (savedInstanceState == null) {
        this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475034_track_types, R.array.Audio475034_track_files));
      }
      if (Audio475034_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The volume keys adjust playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the colors from the toolbar theme.
    applyThemeColors(-1);
  }
  
  /**
   * Managed dialogs: 2 is the info dialog, whose inflated view is kept for onPrepareDialog and
   * scroll saving; 3 is the indeterminate progress dialog shown while fetching.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // OK and cancel both clear the flag, so onPrepareDialog and a recreated activity no
          // longer treat the dialog as showing.
          Audio475034.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio475034.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling while a fetch runs aborts it and removes the dialog so it is built afresh
          // next time.
          if (Audio475034.this.trackInfoTask != null)
          {
            Audio475034.this.trackInfoTask.cancel(true);
            Audio475034.this.trackInfoTask = null;
            Audio475034.this.pendingTrackInfoItem = null;
            Audio475034.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the toolbar with the share icon, or removed when sharing is
    // off.
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item survives only with needRefresh, and picks up a spinner deferred by
    // showRefreshProgress.
    if (this.needRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels the fetch and drops the service reference; unbinding already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // This item always answers with the no-current-track toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The list position is saved before the expansion replaces the list.
    case R.id.refresh: 
      savePlaylistPosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Repeat items need a playlist; without one they pass to the superclass.
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    // Share text prefers the service's now-playing text plus the uri of a remote item, then the
    // local current item, then the app name sentence.
    case R.id.share: 
      String message = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          message = getString(R.string.listening_to, title);
        }
        AudioItem currentTrack = this.audioService.getCurrentItem();
        if ((currentTrack != null) && (currentTrack.isRemote()))
        {
          if (message.length() > 0) {
            message = message + " ";
          }
          message = message + currentTrack.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        message = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = message.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getName(this, this.appNameResId)) : message;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    // Shuffle items change the mode but leave handled false, so the superclass also receives them.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position is stored on every pause.
    savePlaylistPosition();
    this.configChanging = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each row (artist, album, year, stream info, description) shows only when its text is
      // non-empty, with heading, divider line and text hidden together otherwise; the title falls
      // back to track_has_no_title.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after layout, when the restored offset fits the content.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio475034.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Preparing dialog 3 starts a new fetch task each time it is shown.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        // Live streams: unless the uri equals lastBadHtml, InfoLoadTask fetches stream metadata;
        // for that uri only the title is shown.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingTrackInfoItem = item;
            Audio475034_InfoLoadCallback callback = new Audio475034_InfoLoadCallback(this, item);
            InfoLoadTask infoTask = new InfoLoadTask(callback);
            this.trackInfoTask = infoTask;
            infoTask.execute(new String[] { item.uri });
            return;
          }
          this.handler.post(new Audio475034_TitleOnlyInfo(this, item));
          return;
        }
        this.pendingTrackInfoItem = item;
        Audio475034_AudioInfoCallback callback = new Audio475034_AudioInfoCallback(this, item);
        // Assets are read through a file descriptor, under the playlist folder when set: folder
        // "tracks" and uri "a.mp3" open "tracks/a.mp3".
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          this.trackInfoTask = assetTask;
          try
          {
            String basePath = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + basePath : basePath;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // A missing asset clears the fetch state and posts the failure handler rather than
            // leaving the progress dialog waiting.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio475034_InfoFailure(this));
            }
            return;
          }
        }
        // Other items are probed from their uri by StreamInfoTask.
        StreamInfoTask streamTask = new StreamInfoTask(callback);
        this.trackInfoTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }
      // Without a remembered item the progress dialog is removed and an error toast shown.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio475034.this.removeDialog(3);
            Toast.makeText(Audio475034.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the stored modes each time the menu is about to show.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        MenuItem shuffleModeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatModeId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          repeatModeId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatModeId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      // Request codes 1, 2 and 3 come from requestStorageForRingtone; an empty grant array means
      // the request was interrupted, and nothing is set.
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingRequestType, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingRequestType, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingRequestType, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Pending fields are cleared whatever the outcome, including unknown codes.
    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists the manager's status decides: EXPANDED runs the expansion again,
    // SAVED reloads the file with the 24-hour limit.
    if (this.playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Audio475034_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change in progress; onPause resets it.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise no offset is
    // written.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 0 unless already bound or binding.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
    // process reach them; each is created once and dropped in onStop.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
      filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Runs at once; with no service yet it shows the idle state until the connection arrives.
    refreshPlayerUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already busy saving.
    if ((this.playlistExpandable) && (!Audio475034_PlaylistManager.isBusySaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinds when bound or when a bind is still pending, and clears both flags.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are forgotten so the next start looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 means none, so the control bar keeps its background; the text color goes to
    // applyThemeColors, where -1 means derive from the theme.
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles manager results: LOADED and EXPANDED replace the playlist and resync the service,
   * NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING only stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean serviceFollows = true;
      if ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service follows when it has no playlist or
        // plays the one being replaced; with no service, or another playlist playing,
        // serviceFollows is false.
        if ((Audio475034.this.audioService == null) || ((Audio475034.this.audioService.getPlaylist() != null) && (!Audio475034.this.audioService.getPlaylist().isSameAs(Audio475034.this.playlist)))) {
          serviceFollows = false;
        }
        // Modes are read from preferences before the swap and written onto the new object, so it
        // uses the stored modes.
        Playlist.RepeatMode repeatMode = Audio475034.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio475034.this.getShuffleMode();
        Playlist newPlaylist = Audio475034_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio475034.this.playlist = newPlaylist;
          Audio475034.this.playlist.repeatMode = repeatMode;
          Audio475034.this.playlist.shuffleMode = shuffleMode;
          Audio475034.this.syncServicePlaylist(Audio475034.this.playlist);
          Audio475034.this.refreshTrackList();
          Audio475034.this.updateShuffleIndicator(Audio475034.this.getShuffleMode());
          Audio475034.this.updateRepeatIndicator(Audio475034.this.getRepeatMode());
          // The loaded result is saved back through the manager.
          Audio475034.this.savePlaylist();
          if (serviceFollows)
          {
            Audio475034.this.audioService.setPlaylist(Audio475034.this.playlist);
            Audio475034.this.audioService.startIndex = 0;
          }
          Audio475034.this.refreshPlayerUi();
          // As in onServiceConnected, a service paused on this playlist restarts the blink.
          if ((Audio475034.this.audioService != null) && (Audio475034.this.isPlayingCurrentPlaylist()) && (Audio475034.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) && (Audio475034.this.titleBlinker != null)) {
            Audio475034.this.titleBlinker.start();
          }
        }
        return;
      }
      // No saved playlist, so it is rebuilt from the resource arrays.
      if ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio475034.this.expandPlaylist();
        return;
      }
      if ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio475034.this.audioService == null) || ((Audio475034.this.audioService.getPlaylist() != null) && (!Audio475034.this.audioService.getPlaylist().isSameAs(Audio475034.this.playlist)))) {
          serviceFollows = false;
        }
        Playlist.RepeatMode repeatMode = Audio475034.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio475034.this.getShuffleMode();
        Playlist newPlaylist = Audio475034_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio475034.this.playlist = newPlaylist;
          Audio475034.this.playlist.repeatMode = repeatMode;
          Audio475034.this.playlist.shuffleMode = shuffleMode;
          Audio475034.this.syncServicePlaylist(Audio475034.this.playlist);
          Audio475034.this.refreshTrackList();
          Audio475034.this.updateShuffleIndicator(Audio475034.this.getShuffleMode());
          Audio475034.this.updateRepeatIndicator(Audio475034.this.getRepeatMode());
          // No save here; expandPlaylist already asked the manager to save after expanding.
          if (serviceFollows)
          {
            Audio475034.this.audioService.setPlaylist(Audio475034.this.playlist);
            Audio475034.this.audioService.startIndex = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        Audio475034.this.hideRefreshProgress();
        return;
      }
      // SAVED needs no action; ERROR carries a status name parsed by valueOf, and only
      // ERROR_EXPANDING has an effect.
      if ((!"com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio475034.this.hideRefreshProgress();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Ignores every broadcast unless the service is playing this activity's playlist, so events for
   * another playlist never touch these controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio475034.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action))
      {
        // The state name is parsed with valueOf into a PlayerState.
        String stateName = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
        intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(stateName))
        {
        // Preparing shows the new title and the pause button and resets progress to zero.
        case Preparing: 
          if (Audio475034.this.audioService != null) {
            Audio475034.this.setTrackTitle(Audio475034.this.audioService.getNowPlayingText());
          }
          Audio475034.this.updatePlayPauseButtons(true);
          Audio475034.this.stopTitleBlink();
          if (Audio475034.this.seekBar != null) {
            Audio475034.this.seekBar.setProgress(0);
          }
          Audio475034.this.setCurrentTime("0:00");
          break;
        // Stopped looks up the seek bar if needed, resets the time, shows play and blanks the
        // title unless it already reads no_track.
        case Stopped: 
          if (Audio475034.this.seekBar == null) {
            Audio475034.this.seekBar = ((SeekBar)Audio475034.this.findViewById(R.id.seekbar));
          }
          if (Audio475034.this.seekBar != null) {
            Audio475034.this.seekBar.setProgress(0);
          }
          Audio475034.this.setCurrentTime("0:00");
          Audio475034.this.updatePlayPauseButtons(false);
          Audio475034.this.stopTitleBlink();
          if ((Audio475034.this.statusText != null) && (!Audio475034.this.statusText.equals(Audio475034.this.getString(R.string.no_track)))) {
            Audio475034.this.setTrackTitle("");
          }
          break;
        // Playing goes through refreshPlayerUi, which sets the range from the new duration and
        // restarts the progress poll.
        case Playing: 
          Audio475034.this.refreshPlayerUi();
          Audio475034.this.updatePlayPauseButtons(true);
          Audio475034.this.stopTitleBlink();
          break;
        case Paused: 
          Audio475034.this.updatePlayPauseButtons(false);
          if (Audio475034.this.titleBlinker != null) {
            Audio475034.this.titleBlinker.start();
          }
          break;
        default: 
          break;
        }
        // Rows are redrawn after any state change.
        RecyclerView.Adapter adapter = Audio475034.this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio475034.this.seekBar != null)
        {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
          Audio475034.this.seekBar.setProgress(position);
          Audio475034.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes no_track; a non-empty text arriving while the service is stopped and
        // a title shows is blanked, matching the Stopped handling.
        String nowPlaying = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Audio475034.this.audioService != null) && (Audio475034.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (Audio475034.this.statusText != null) && (!Audio475034.this.statusText.equals(Audio475034.this.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Audio475034.this.getString(R.string.no_track);
        }
        Audio475034.this.setTrackTitle(nowPlaying);
        return;
      }
      if ((!"com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)) && ("com.dev.app.talal.madah.broadcast.ERROR".equals(action)))
      {
        // An ERROR broadcast shows its message in the title line; TRACK_CHANGED needs no action
        // here.
        String message = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio475034.this.setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache service's per-track state in line with the playlist and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Runs on a worker thread and reads the activity's playlist and services directly. With a
     * player service it reconciles download flags and the playing state of each track; without one
     * only download flags.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = Audio475034.this.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (Audio475034.this.audioCacheService != null))
      {
        // Network state is read once per pass.
        boolean wifiAvailable = NetworkUtils.isWifi();
        boolean networkAvailable = NetworkUtils.isOnline();
        if (Audio475034.this.audioService != null)
        {
          boolean playingPlaylist = Audio475034.this.playlist.isSameAs(Audio475034.this.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in as the item being
          // played.
          AudioItem nowPlaying = playingPlaylist ? Audio475034.this.audioService.getCurrentItem() : AudioItem.empty();
          int count = Audio475034.this.playlist.size();
          // isCancelled is checked per item, so the cancel in onStop ends the pass early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem playlistItem = Audio475034.this.playlist.getItem(i);
            if (playlistItem != null)
            {
              String uri = playlistItem.uri;
              // When another playlist plays, matching against AudioItem.empty() makes sameTrack
              // false for each row.
              boolean sameTrack = playlistItem.matches(nowPlaying);
              if (Audio475034.this.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = Audio475034.this.audioCacheService.getCacheItem(uri);
                // A set downloaded flag survives only with Wi-Fi up and the cached file present;
                // otherwise it is cleared.
                if (cacheItem.downloaded)
                {
                  if (!((wifiAvailable) && (Audio475034.this.isCacheFilePresent(cacheItem.fileName))))
                  {
                    Audio475034.this.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the flag: under the same test the flag is set,
                  // otherwise the state is reset to NONE.
                  if ((wifiAvailable) && (Audio475034.this.isCacheFilePresent(cacheItem.fileName))) {
                    Audio475034.this.audioCacheService.setDownloaded(uri, true);
                  } else {
                    Audio475034.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are queued again while any network is available, if cacheable and
                // not a live stream.
                if ((networkAvailable) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((playlistItem.isCacheable()) && (!playlistItem.type.isLiveStream())) {
                    Audio475034.this.audioCacheService.queueDownload(playlistItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingPlaylist) || (!sameTrack)))
                {
                  // A PLAYING or STREAMING mark on a track the service is not playing becomes
                  // STOPPED.
                  Audio475034.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The playing track is marked STREAMING or PLAYING while playing and PAUSED while
              // paused; in any other player state continue skips it.
              if ((playingPlaylist) && (sameTrack))
              {
                CacheItem.CacheState liveState;
                if (Audio475034.this.audioService.isPlaying())
                {
                  if (Audio475034.this.audioService.isStreaming()) {
                    liveState = CacheItem.CacheState.STREAMING;
                  } else {
                    liveState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!Audio475034.this.audioService.isPaused()) {
                    continue;
                  }
                  liveState = CacheItem.CacheState.PAUSED;
                }
                Audio475034.this.audioCacheService.setItemStatus(uri, liveState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player service only the download flags are reconciled, by the same Wi-Fi and
          // file test.
          int count = Audio475034.this.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem playlistItem = Audio475034.this.playlist.getItem(i);
            if (playlistItem != null)
            {
              String uri = playlistItem.uri;
              if (Audio475034.this.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = Audio475034.this.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((wifiAvailable) && (Audio475034.this.isCacheFilePresent(cacheItem.fileName))) {
                    continue;
                  }
                  Audio475034.this.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((wifiAvailable) && (Audio475034.this.isCacheFilePresent(cacheItem.fileName))) {
                    Audio475034.this.audioCacheService.setDownloaded(uri, true);
                  } else {
                    Audio475034.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The flag tells onPostExecute whether any cache state changed.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the list only when something changed and the pass was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (Audio475034.this.trackList != null))
      {
        RecyclerView.Adapter adapter = Audio475034.this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
