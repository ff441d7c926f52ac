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
 * Player screen for one fixed playlist. It binds to AudioService for playback and to
 * AudioCacheService for downloads, and it talks to Audio475034_PlaylistManager through service
 * intents and local broadcasts. The playlist shown here and the one the service plays can differ,
 * so most actions first check isPlayingCurrentPlaylist().
 */
public class Audio475034
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener
{
  private static boolean defaultEnabled = true;
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean playFirstPending;
  private boolean configChanging;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheRequest cacheHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int appNameResId = -1;
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean titleBlinkVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private int autoPlayTrack = -1;
  
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The binder only holds a reference to the service, so the result can be null. Every later
      // use therefore checks audioService for null.
      Audio475034.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      Audio475034.this.serviceBound = true;
      Audio475034.this.refreshPlayerUi();
      // Restarts the blinking time display when we reconnect to a paused session of this playlist.
      // Without it, the paused state would not show after returning to the screen.
      if ((Audio475034.this.audioService != null) && (Audio475034.this.isPlayingCurrentPlaylist()) && (Audio475034.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) && (Audio475034.this.titleBlinker != null)) {
        Audio475034.this.titleBlinker.start();
      }
      if ((Audio475034.this.playlist != null) && (Audio475034.this.audioService != null))
      {
        Playlist localPlaylist = Audio475034.this.audioService.getPlaylist();
        // A null or empty service playlist is replaced with ours in the else branch. A non-empty
        // one is adopted only when it is the same playlist.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio475034.this.playlist.isSameAs(localPlaylist))
          {
            // Uses the service's own instance so that its current index and player state are what
            // the list shows. Keeping our copy would show a stale selection.
            Audio475034.this.playlist = localPlaylist;
            Audio475034.this.audioService.startIndex = 0;
            // Only attaches the playlist. Playback starts just through the explicit requests
            // below.
            Audio475034.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio475034.this.trackList.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          Audio475034.this.audioService.setPlaylist(Audio475034.this.playlist);
          Audio475034.this.audioService.startIndex = 0;
          Audio475034.this.audioService.setAutoPlay(false);
        }
        // A track index passed in the launch intent takes precedence over play-first. Both flags
        // are cleared so that a later reconnect does not start playback again.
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
      // Indicators are refreshed even when no playlist is loaded yet, using the stored modes.
      Audio475034.this.updateShuffleIndicator(Audio475034.this.getShuffleMode());
      Audio475034.this.updateRepeatIndicator(Audio475034.this.getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      // Only the flag is reset. audioService keeps its last reference until the activity is
      // destroyed.
      Audio475034.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // Same binder pattern as the player connection.
      Audio475034.this.audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      Audio475034.this.cacheBound = true;
      Audio475034.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Audio475034.this.audioCacheService.preload("Audio475034_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Audio475034.this.cacheBound = false;
      // Dropping cacheHelper on disconnect means it is rebuilt and never used against a dead
      // service.
      Audio475034.this.cacheHelper = null;
    }
  };
  /**
   * Each tick flips the current-time view between visible (0) and invisible (4). Run while paused,
   * this makes the time blink. stopTitleBlink() leaves it visible.
   */
  private Blinker titleBlinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio475034.this.currentTimeView != null)
      {
        if (Audio475034.this.titleBlinkVisible) {
          Audio475034.this.currentTimeView.setVisibility(0);
        } else {
          Audio475034.this.currentTimeView.setVisibility(4);
        }
        Audio475034.this.titleBlinkVisible = !Audio475034.this.titleBlinkVisible;
      }
    }
  });
  /**
   * Polls the playback position once a second. It reschedules itself only while the service
   * reports playing, so pausing or stopping ends the loop without explicit removal.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio475034.this.audioService != null) && (Audio475034.this.seekBar != null))
      {
        int i = Audio475034.this.audioService.getPosition();
        // A position of -1 means the service has none, so the time reads "0:00".
        if (i != -1)
        {
          Audio475034.this.seekBar.setProgress(i);
          Audio475034.this.setCurrentTime(TimeFormatter.format(i));
        }
        else
        {
          Audio475034.this.seekBar.setProgress(i);
          Audio475034.this.setCurrentTime("0:00");
        }
        if (Audio475034.this.audioService.isPlaying()) {
          Audio475034.this.seekBar.postDelayed(Audio475034.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds share text such as "Title (Artist, Album, 2000)". Example: title "A", no artist, album
   * "B", year "2000" gives "A (B, 2000)". A title with no other fields stays "A". Web URIs are
   * appended after a space. Without a title, the URI alone is used. With neither, the format
   * string receives "".
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str7 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        // Each part counts only when it is non-null and non-empty. The parentheses are added only
        // when at least one part is present.
        boolean bool1 = (str7 != null) && (str7.length() > 0);
        boolean bool2 = (str3 != null) && (str3.length() > 0);
        boolean bool3 = (str4 != null) && (str4.length() > 0);
        if ((bool1) || (bool2) || (bool3))
        {
          String str5 = str2 + " (";
          if (bool1)
          {
            str5 = str5 + str7;
            if (bool2) {
              str5 = str5 + ", " + str3;
            }
            if (bool3) {
              str5 = str5 + ", " + str4;
            }
          }
          else if (!bool2)
          {
            if (bool3) {
              str5 = str5 + str4;
            }
          }
          else
          {
            str5 = str5 + str3;
            if (bool3) {
              str5 = str5 + ", " + str4;
            }
          }
          str2 = str5 + ")";
        }
        // Only web URIs are appended. Local or asset paths would mean nothing to the person
        // receiving the text.
        if (paramAudioItem.isRemote()) {
          str1 = (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri;
        } else {
          str1 = str2;
        }
      }
      else if ((paramAudioItem.uri != null) && (paramAudioItem.uri.length() > 0))
      {
        str1 = paramAudioItem.uri;
      }
    }
    return str1.length() == 0 ? "" : getString(R.string.listening_to, str1);
  }
  
  /**
   * paramInt1 is the request code (1 ringtone, 2 notification, 3 alarm) and paramInt2 is the track
   * index. Both are kept in pending fields because the grant arrives later in
   * onRequestPermissionsResult or the dialog callbacks.
   */
  private void requestStorageForRingtone(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingRequestType = paramInt2;
    // Without storage permission, either a rationale dialog or the system prompt is shown, and the
    // method returns with the request still pending.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
            // -1 is the positive button. Any other button, or cancelling, drops the pending
            // request.
            case -1: 
              ActivityCompat.requestPermissions(Audio475034.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio475034.this.pendingRequestCode);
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio475034.this.pendingRequestCode = -1;
            Audio475034.this.pendingRequestType = -1;
          }
        });
        return;
      }
      // The request code doubles as the permission request code so that the result handler knows
      // which sound type to set.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // Request codes map to ringtone types 1, 2 and 4. Code 3 becomes type 4 (alarm), matching
    // ringtoneTypeName().
    switch (paramInt1)
    {
    case 1: 
      setAsRingtone(paramInt2, 1);
      break;
    case 2: 
      setAsRingtone(paramInt2, 2);
      break;
    case 3: 
      setAsRingtone(paramInt2, 4);
      break;
    default: 
      break;
    }
    // Cleared after a synchronous set so that a stale request cannot be replayed by
    // onActivityResult.
    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }
  
  /**
   * paramLong is the maximum age of the saved playlist file in milliseconds. 0 forces a fresh
   * load.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.dev.app.talal.madah.Audio475034.PlaylistManager.action.LOAD", null, this, Audio475034_PlaylistManager.class);
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475034_playlist.json");
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  // Fills the track info fields from the item and the stream metadata, if any.
  private void setTrackInfo(AudioItem paramAudioItem, LoadResult paramLoadResult)
  {
    String str2;
    // LoadResult.empty() is the no-metadata marker. With it, only the item title is used and the
    // stream section stays empty, so the dialog hides it.
    if ((paramLoadResult != null) && (paramLoadResult != LoadResult.empty()))
    {
      String str1 = System.getProperty("line.separator");
      // A non-empty stream title is shown below the item title after a blank line.
      this.trackInfoTitle = (paramLoadResult.getSongTitle().length() > 0 ? paramAudioItem.title + str1 + str1 + paramLoadResult.getSongTitle() : paramAudioItem.title);
      str2 = getString(paramLoadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str1
          + getString(R.string.metadata_current_listeners, Integer.valueOf(paramLoadResult.currentListeners), Integer.valueOf(paramLoadResult.uniqueListeners)) + str1
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(paramLoadResult.peakListeners)) + str1
          + getString(R.string.metadata_max_listeners, Integer.valueOf(paramLoadResult.maxListeners)) + str1
          + getString(R.string.metadata_bitrate, Integer.valueOf(paramLoadResult.bitrate));
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str2 = "";
    }
    this.trackInfoShoutcast = str2;
    // Artist, album and year are always cleared here. Their dialog sections therefore stay hidden
    // for info loaded through this path.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Called from info-task callbacks. The UI work is posted to the main-thread handler. The task
   * fields are cleared first so that cancelling the progress dialog no longer targets a finished
   * task.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final LoadResult paramLoadResult)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (id 3) is removed before the info dialog (id 2) is shown, so the
          // two never overlap.
          Audio475034.this.removeDialog(3);
          Audio475034.this.setTrackInfo(paramAudioItem, paramLoadResult);
          // New info always opens scrolled to the top. A saved scroll offset applies only on
          // restore.
          Audio475034.this.trackInfoScrollY = 0;
          Audio475034.this.showingTrackInfo = true;
          Audio475034.this.showDialog(2);
          Audio475034.this.isNewHtml(paramAudioItem.uri);
        }
      });
    }
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int i;
      // Sequential mode uses the muted secondary color and shuffle uses the primary color. Any
      // other value falls back to the sequential look.
      switch (paramShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i = this.secondaryColor;
        break;
      case SHUFFLE: 
        i = this.primaryColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to both our playlist and the service's playlist, persists it, and shows
   * paramString when it is non-empty. Menu callers pass null to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's playlist is reshuffled only when there is no local playlist or its tracks
      // differ from ours.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameTracks(this.playlist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // Stored under "PLAYLIST_MODE" as the enum name. getShuffleMode() parses it back with
        // valueOf, so renaming enum constants breaks stored values.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit() writes synchronously, so getShuffleMode() sees the new value right away.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int i;
      // OFF is muted. ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the normal icon
      // in the primary color.
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        i = this.secondaryColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        i = this.primaryColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        i = this.primaryColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * The service is told first so that the change affects the track now playing. Then the local
   * playlist and the stored preference follow.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // Stored as the enum name and parsed back with valueOf in getRepeatMode().
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.yes, paramOnClickListener).setNegativeButton(android.R.string.no, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * The pause button shows only when playing and the service is on this playlist. Otherwise play
   * shows. 8 is GONE and 0 is VISIBLE.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean bool = (paramBoolean) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (bool) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (bool)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  private boolean isCacheFilePresent(String paramString)
  {
    // False whenever the cache service is unbound or the path is empty. CacheSyncTask then treats
    // the file as missing.
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getCachePath(paramString)).exists());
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
   * True for any non-null URI other than the one remembered in lastBadHtml.
   */
  private boolean isNewHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  /**
   * Used on API 23+ when the app cannot write system settings. The settings screen is opened with
   * request code 50, and onActivityResult resumes the same pending request.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingRequestType = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.dev.app.talal.madah"));
          Audio475034.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Audio475034.this.pendingRequestCode = -1;
        Audio475034.this.pendingRequestType = -1;
      }
    });
  }
  
  // Points the service at the reloaded playlist, keeping the current track where possible.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        // Runs before any comparison between the playlists.
        Playlist.prepare();
        if (!localPlaylist.isEqualTo(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          // Prefers the service's own index when it still points at the item being played.
          // Otherwise it searches the new playlist, first by item and then by URI, because a
          // reload can produce new item objects for the same track.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index that is not found (-1) or out of range leaves the new playlist's current
          // index unchanged.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // Carries the live player state into the new instance so that the list shows playing or
        // paused rows correctly.
        paramPlaylist.playerState = this.audioService.getPlayerState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      // This step is also reached when the service has no playlist, which hands it the new one
      // directly.
      this.audioService.startIndex = 0;
    }
  }
  
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      // One Toast is reused so that rapid mode changes replace the text instead of queuing several
      // toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  /**
   * paramInt -1 means no color was supplied. The primary color is then taken as a contrast color
   * from the toolbar theme. If that theme attribute is missing, the previous primaryColor stays.
   * The secondary color is a blend of the theme colors with the primary color, used for the
   * inactive shuffle and repeat indicators.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int i = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (i != 0)
      {
        paramInt = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this, i));
        this.primaryColor = paramInt;
      }
    }
    else
    {
      this.primaryColor = paramInt;
    }
    // Starts equal to the primary color so that a missing toolbar theme still gives a defined
    // value.
    this.secondaryColor = this.primaryColor;
    int j = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (j != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this, j), this.primaryColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.primaryColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.primaryColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * Checks run in this order: external storage mounted, playlist present, valid index, not a live
   * stream, and telephony present for type 1. Each failure shows its own toast. The actual write
   * happens in SetRingtoneService.
   */
  private void setAsRingtone(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        }
        if (localAudioItem != null)
        {
          // Live streams have no file to copy, so they cannot become a ringtone, notification or
          // alarm sound.
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(paramInt2)), 1).show();
            return;
          }
          // Only the ringtone type (1) needs a phone radio. Notification and alarm sounds are
          // allowed on devices without one.
          if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(paramInt2)), 1).show();
  }
  
  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }
  
  /**
   * Selects the track locally and hands playback to the service through startService. If we are
   * not bound yet, this also binds. The UI refresh then happens in onServiceConnected rather than
   * here.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    // trackList must already be set, which onCreate does before any click can arrive.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null) {
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      // The service should play through the TRACK_INDEX intent below and not on its own when
      // prepared.
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Cleared so that the next setTrackTitle looks the view up again.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, 1);
        return;
      }
      refreshPlayerUi();
    }
  }
  
  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }
  
  private static String analyticsEventName()
  {
    // Produces "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Accepts only 1, 2 and 4. Any other type throws IllegalArgumentException. Callers pass the
   * mapped type, not the request code.
   */
  private String ringtoneTypeName(int paramInt)
  {
    int i;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1: 
        i = R.string.ringtone;
        break;
      case 2: 
        i = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + paramInt);
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }
  
  private void setTrackTitle(String paramString)
  {
    // The text is kept in statusText even when the view is missing, so it survives a rotation
    // through onSaveInstanceState.
    this.statusText = paramString;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(paramString);
    }
  }
  
  /**
   * Rebuilds the playlist from the resource arrays in the manager service and saves the result.
   * The empty playlist is published to the manager before the intent starts so that the service
   * knows the key, owner and modes. The refresh spinner runs until PLAYLIST_EXPANDED or an
   * expanding error arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.dev.app.talal.madah.Audio475034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475034_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.name = "Audio475034/playlist_905366_532887_475034";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.id = getClass().getName();
    Audio475034_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475034_track_files);
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475034_track_titles);
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475034_track_descriptions);
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475034_track_types);
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475034_playlist.json");
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshProgress();
  }
  
  private void refreshTrackList()
  {
    if (this.trackList == null) {
      return;
    }
    if (this.trackList.getAdapter() == null)
    {
      // The adapter is created once and later only given the new playlist, which keeps the scroll
      // state.
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio475034));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      // Restores the first fully visible row saved by savePlaylistPosition(). It defaults to 0.
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool1 = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play happens only when the service is active, or paused on a different playlist. A
        // paused session of this same playlist is not restarted.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1))) {
          playTrackAt(this.autoPlayTrack);
        }
        // The auto-play index is cleared even when playback was skipped, so it applies to one load
        // only.
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.playFirstPending) {
          // The play-first flag is left unchanged here, so a later call can still act on it.
          return;
        }
        boolean bool2 = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2))) {
          playTrackAt(0);
        }
      }
      this.playFirstPending = false;
    }
  }
  
  /**
   * Shared by all audio screens, so the shuffle and repeat choices apply across them. The list
   * position uses getPreferences() and is per activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", 0);
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null) {
      // A stored name that is not a RepeatMode constant makes valueOf throw. The fallback chain
      // below runs only when there are no preferences.
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      localRepeatMode = null;
    }
    if (localRepeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      localShuffleMode = null;
    }
    if (localShuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }
  
  private void savePlaylistPosition()
  {
    if (this.layoutManager != null)
    {
      // -1 means no row is fully visible (an empty or tiny list). It is stored as 0 so that
      // scrollToPosition gets a valid index.
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            // playerState must be non-null here, or name() throws.
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * The central guard. Controls drive the service only while it is playing the playlist shown
   * here. Otherwise they act on the local list.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23, writing system settings needs no runtime grant.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as having telephony. Phone type 0 is none, as on
    // Wi-Fi-only tablets.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  private void showRefreshProgress()
  {
    boolean bool;
    // If the menu does not exist yet, refreshSpinning records that the spinner is owed.
    // onCreateOptionsMenu then shows it once the item exists.
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.refreshSpinning = bool;
  }
  
  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshSpinning = false;
  }
  
  /**
   * Rebinds every player control from the service state. When the service is absent or on another
   * playlist, the controls are disabled and reset to "no track".
   */
  private void refreshPlayerUi()
  {
    // The seek bar is looked up every time because onStop clears it.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when nothing meaningful is shown. This keeps
          // a newer now-playing text from a broadcast.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int i = this.audioService.getPosition();
          String str;
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            str = TimeFormatter.format(i);
          }
          else
          {
            this.seekBar.setProgress(0);
            str = "0:00";
          }
          setCurrentTime(str);
          int j = this.audioService.getDuration();
          setTotalTime(j != -1 ? TimeFormatter.format(j) : "0:00");
          if (this.audioService.isPlaying()) {
            // Starts the once-a-second position loop.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            // Only user drags seek. Programmatic setProgress calls from the updater have the flag
            // false and would otherwise feed back into seekTo.
            if ((paramAnonymousBoolean) && (Audio475034.this.audioService != null))
            {
              // Dragging while another playlist plays just moves the time label.
              if (Audio475034.this.isPlayingCurrentPlaylist()) {
                Audio475034.this.audioService.seekTo(paramAnonymousInt);
              }
              Audio475034.this.setCurrentTime(TimeFormatter.format(paramAnonymousInt));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      // Redraws rows so that no row still shows a playing state.
      RecyclerView.Adapter localAdapter = this.trackList.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
    }
  }
  
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.dev.app.talal.madah.Audio475034.PlaylistManager.action.SAVE", null, this, Audio475034_PlaylistManager.class);
    localIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475034_playlist.json");
    // The playlist is handed over through a static slot before the service starts. The intent
    // carries only the file name.
    Audio475034_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  private void stopTitleBlink()
  {
    if ((this.titleBlinker != null) && (this.currentTimeView != null))
    {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }
  
  @Override
  public final void onTrackClick(int paramInt)
  {
    // The adapter passes a negative position for rows without a position. These are ignored.
    if (paramInt < 0) {
      return;
    }
    playTrackAt(paramInt);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    // The track index is used as the menu item id. onContextItemSelected uses that id to find the
    // track again.
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // Group 6 is track info. Groups 1 to 4 are ringtone, notification, alarm and share. These
        // group numbers must match the switch in onContextItemSelected.
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is hidden on devices without telephony, matching the check in
      // setAsRingtone.
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // 50 is the write-settings request from requestWriteSettingsPermission(). If access was
    // granted, the request continues with the storage permission step. If not, it is dropped.
    if (paramInt1 == 50)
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      // Play is sent only when the service is bound, with the local current index, or 0 without a
      // playlist.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      // Previous and Next drive the service only when it plays this playlist. Otherwise they just
      // move the local selection and redraw.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter2 = this.trackList.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (i == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter1 = this.trackList.getAdapter();
        if (localAdapter1 != null) {
          localAdapter1.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Toggles between the two shuffle modes, reading the stored mode as the source of truth.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (i == R.id.indicator_repeat)
    {
      // Repeat cycles through OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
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
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // Items without an id (-1) are not track entries and go to the default handling.
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    // Group 6 opens the progress dialog. onPrepareDialog starts the info load for
    // pendingTrackInfoItem.
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem1 = this.playlist.getItem(i);
        if (localAudioItem1 != null)
        {
          localAudioItem1.type.isLiveStream();
          this.pendingTrackInfoItem = localAudioItem1;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j)
    {
    case 1: 
      if (this.ringtoneMenuEnabled)
      {
        // Each sound type first needs write-settings access and then storage permission. Both
        // steps keep the same request code and track index.
        if (canWriteSettings()) {
          requestStorageForRingtone(1, i);
        } else {
          requestWriteSettingsPermission(1, i);
        }
        return true;
      }
      break;
    case 2: 
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings()) {
          requestStorageForRingtone(2, i);
        } else {
          requestWriteSettingsPermission(2, i);
        }
        return true;
      }
      break;
    case 3: 
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings()) {
          requestStorageForRingtone(3, i);
        } else {
          requestWriteSettingsPermission(3, i);
        }
        return true;
      }
      break;
    case 4: 
      if (this.shareMenuEnabled)
      {
        Intent localIntent2 = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem3 = this.playlist.getItem(i);
          if (localAudioItem3 != null)
          {
            String str3 = buildNowPlayingText(localAudioItem3);
            // An empty share text falls back to "listening to <app name>".
            String str4 = str3.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getName(this, this.appNameResId)) : str3;
            localIntent2 = new Intent("android.intent.action.SEND");
            localIntent2.setType("text/plain");
            localIntent2.putExtra("android.intent.extra.TEXT", str4);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (localIntent2 != null)
        {
          startActivity(localIntent2);
          return true;
        }
      }
      break;
    // Downloads a remote, non-live track and plays it when done. The play intent is wrapped in a
    // PendingIntent for the cache service to fire. Fresh ids from IdGenerator keep each
    // PendingIntent distinct, so one does not replace another with the same request code.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem4 = this.playlist.getItem(i);
        if ((localAudioItem4 != null) && (localAudioItem4.isCacheable()) && (!localAudioItem4.type.isLiveStream()))
        {
          int m = IdGenerator.next();
          Playlist localPlaylist = this.playlist;
          String str5 = localAudioItem4.title;
          Intent localIntent5 = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this, AudioService.class);
          localIntent5.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", i);
          localIntent5.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            localIntent5.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localIntent5.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX", Audio475034_PlaylistManager.getActionPrefix());
          if ((str5 != null) && (!str5.isEmpty())) {
            localIntent5.putExtra("com.dev.app.talal.madah.extra.TITLE", str5);
          }
          // The playlist load intent travels along so that the service can reload this playlist if
          // it has none when the download finishes.
          Intent localIntent6 = Audio475034_PlaylistManager.createLoadIntent(this, "Audio475034_playlist.json");
          localIntent5.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), localIntent6, 0));
          PendingIntent localPendingIntent2 = PendingIntent.getService(this, m, localIntent5, 0);
          if (localPendingIntent2 != null)
          {
            // A bound cache service is called directly. Otherwise the same request is sent as a
            // DOWNLOAD intent, which starts the service if needed.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(localAudioItem4.uri, false, true, localPendingIntent2);
            }
            else
            {
              Intent localIntent7 = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent7.putExtra("com.dev.app.talal.madah.extra.FROM_URI", localAudioItem4.uri);
              localIntent7.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
              localIntent7.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", localPendingIntent2);
              startService(localIntent7);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          return true;
        }
      }
      break;
    case 12: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem5 = this.playlist.getItem(i);
        if ((localAudioItem5 != null) && (localAudioItem5.isCacheable()) && (!localAudioItem5.type.isLiveStream()))
        {
          // Queues a download without auto-play.
          if (this.audioCacheService != null)
          {
            this.audioCacheService.queueDownload(localAudioItem5.uri);
            return true;
          }
          Intent localIntent8 = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent8.putExtra("com.dev.app.talal.madah.extra.FROM_URI", localAudioItem5.uri);
          localIntent8.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
          startService(localIntent8);
          return true;
        }
      }
      break;
    case 13: 
      // Cancelling needs the bound cache service. With no binding, the item falls through to the
      // default return.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem localAudioItem6 = this.playlist.getItem(i);
        if (localAudioItem6 != null)
        {
          this.audioCacheService.cancelDownload(localAudioItem6.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrackAt(i);
      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause and stop apply only when the item is the current track of the playlist the service
      // is playing.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool = false;
        // For the current track, this seeks to 0 and clears the stored progress. For other tracks,
        // only the stored progress is cleared, which needs the cache service.
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
          }
          bool = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter localAdapter = this.trackList.getAdapter();
          if (localAdapter != null)
          {
            localAdapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem7 = this.playlist.getItem(i);
        if (localAudioItem7 != null)
        {
          if (this.audioCacheService != null)
          {
            // A bound cache service is called directly. Otherwise a DELETE intent is sent.
            this.audioCacheService.deleteCachedFile(localAudioItem7.uri);
            return true;
          }
          Intent localIntent9 = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent9.putExtra("com.dev.app.talal.madah.extra.FROM_URI", localAudioItem7.uri);
          startService(localIntent9);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio475034_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 keeps the stub's inflated layout without assigning it a new id.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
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
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    this.trackList = ((RecyclerView)findViewById(R.id.recycler));
    // Row changes never resize the RecyclerView itself.
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppNameHelper.getDefaultIndex(this);
    }
    boolean bool;
    if (paramBundle != null)
    {
      // An in-flight info request restored from the bundle counts as showing track info. This
      // keeps the playlist load below from using the cached copy.
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        bool = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshSpinning = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // An index from the launch intent is applied once the playlist and service are both ready.
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstPending = false;
    // If the manager is already loading, a LOADED or EXPANDED broadcast will deliver the playlist,
    // so no second load starts.
    if (!Audio475034_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475034_track_types, R.array.Audio475034_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // 86400000 ms is 24 hours. A saved playlist younger than that is reused. When restoring
        // track info, 0 forces a fresh load.
        loadPlaylist((!this.showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable playlists are built straight from the resource arrays, with no background
        // service.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.name = "Audio475034/playlist_905366_532887_475034";
        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander.withResources(this, R.array.Audio475034_track_files, R.array.Audio475034_track_titles, R.array.Audio475034_track_descriptions, R.array.Audio475034_track_types);
        localPlaylistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = getShuffleMode();
        localPlaylistExpander2.repeatMode = getRepeatMode();
        localPlaylistExpander2.id = getClass().getName();
        this.playlist = localPlaylistExpander2.build();
        refreshTrackList();
      }
    }
    else
    {
      if (paramBundle == null) {
        // Only a fresh start recomputes these. After a restore, the saved values are kept.
        this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475034_track_types, R.array.Audio475034_track_files));
      }
      if (Audio475034_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // 3 is the music stream, so the volume keys adjust playback volume.
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
    applyThemeColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    // Dialog 2 is the track info dialog and dialog 3 is the indeterminate "getting info" progress
    // dialog. Both are filled in onPrepareDialog.
    switch (paramInt)
    {
    case 2: 
      // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its views.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Audio475034.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Audio475034.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog stops the running info task. Its result would otherwise
          // open the info dialog later.
          if (Audio475034.this.trackInfoTask != null)
          {
            Audio475034.this.trackInfoTask.cancel(true);
            Audio475034.this.trackInfoTask = null;
            Audio475034.this.pendingTrackInfoItem = null;
            Audio475034.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(paramInt);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareActionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable playlists. A spin owed from before the menu
    // existed is applied here.
    if (this.needRefresh)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // The task is cancelled so that its callback does not post dialogs to a destroyed activity.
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
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      bool = true;
      break;
    case R.id.refresh: 
      savePlaylistPosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      else
      {
        bool = false;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      else
      {
        bool = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      else
      {
        bool = false;
      }
      break;
    case R.id.share: 
      String str1 = "";
      // The service's current track is preferred. Otherwise the local current item is used. If
      // neither exists, the app name is the fallback.
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String str5 = this.audioService.getNowPlayingText();
        if ((str5 != null) && (str5.length() > 0) && (!str5.equals(getString(R.string.no_track)))) {
          str1 = getString(R.string.listening_to, str5);
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str1 = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String str2 = str1.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getName(this, this.appNameResId)) : str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str2);
      startActivity(localIntent);
      bool = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      bool = true;
      break;
    default: 
      bool = false;
      break;
    }
    if (!bool) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistPosition();
    // Reset after each pause. It is set again only when a configuration change retains state.
    this.configChanging = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each section (artist, album, year, stream info, description) is shown only when its text
      // is non-empty. Otherwise its heading, divider line and text are all hidden.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          localTextView1.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(0);
          }
          if (localView4 != null) {
            localView4.setVisibility(0);
          }
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(0);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(8);
          }
          if (localView4 != null) {
            localView4.setVisibility(8);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(8);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(0);
          }
          if (localView6 != null) {
            localView6.setVisibility(0);
          }
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(0);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(8);
          }
          if (localView6 != null) {
            localView6.setVisibility(8);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(8);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(0);
          }
          if (localView8 != null) {
            localView8.setVisibility(0);
          }
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(0);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(8);
          }
          if (localView8 != null) {
            localView8.setVisibility(8);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(8);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null) {
            localView9.setVisibility(0);
          }
          if (localView10 != null) {
            localView10.setVisibility(0);
          }
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(0);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // Posted so that the scroll runs after the new text has been laid out. Scrolling
              // earlier would clamp to the old height.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio475034.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView9 != null) {
            localView9.setVisibility(8);
          }
          if (localView10 != null) {
            localView10.setVisibility(8);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(8);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingTrackInfoItem;
      if (localAudioItem != null)
      {
        // Live streams load stream metadata from their URI. Assets are read through a file
        // descriptor. Other items are read remotely.
        if (localAudioItem.type.isLiveStream())
        {
          if (isNewHtml(localAudioItem.uri))
          {
            this.pendingTrackInfoItem = localAudioItem;
            Audio475034_InfoLoadCallback localStreamInfoLoadListener = new Audio475034_InfoLoadCallback(this, localAudioItem);
            InfoLoadTask localInfoTask = new InfoLoadTask(localStreamInfoLoadListener);
            this.trackInfoTask = localInfoTask;
            localInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          // When isNewHtml() is false, the dialog shows with no stream metadata.
          this.handler.post(new Audio475034_TitleOnlyInfo(this, localAudioItem));
          return;
        }
        this.pendingTrackInfoItem = localAudioItem;
        Audio475034_AudioInfoCallback localAssetSearchListener = new Audio475034_AudioInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localAssetSearchListener);
          this.trackInfoTask = localAssetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            String str2 = this.playlist != null ? this.playlist.folder : null;
            // Asset paths are relative to the playlist folder when it is set. Example: folder "a"
            // and uri "b.mp3" give "a/b.mp3".
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio475034_InfoFailure(this));
            }
            return;
          }
        }
        StreamInfoTask localRemoteInfoTask = new StreamInfoTask(localAssetSearchListener);
        this.trackInfoTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // Nothing is pending, for example after a restore that lost the item, so the progress dialog
      // is closed.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio475034.this.removeDialog(3);
            Toast.makeText(Audio475034.this, R.string.error_could_not_get_selected_item, 1).show();
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        // Checks the submenu entries that match the stored modes each time the menu opens.
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int i = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK: 
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          i = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      // An empty result array, as with a cancelled prompt, counts as denied. pendingRequestType
      // holds the track index.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsRingtone(this.pendingRequestType, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsRingtone(this.pendingRequestType, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsRingtone(this.pendingRequestType, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // The pending request is cleared whatever the outcome.
    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus localPlaylistStatus = Audio475034_PlaylistManager.readStatus(this);
      // The manager's last status decides the action. After an expansion it expands again. After a
      // save it reloads the saved copy if it is under 24 hours old.
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the stop that follows as part of a configuration change.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingTrackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    // Always saved, including null, so the remembered URI survives recreation.
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        // The live scroll offset is read only while the dialog shows. Otherwise the last stored
        // value is saved.
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding stops a second bind while the first connection is still pending.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent localIntent1 = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
      localIntent1.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
      bindService(localIntent1, this.playerConnection, 1);
    }
    // Each receiver is registered only when its field is null. onStop unregisters it and nulls the
    // field, so registrations stay balanced across start and stop cycles.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.dev.app.talal.madah.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter2);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter3);
      }
    }
    refreshPlayerUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Expandable playlists are saved on stop unless a save is already running.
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
    // Views are dropped so that the next start looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no toolbar color was found. The controls background is then left as it is.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(paramInt2);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * RINGTONE_SET and ERROR broadcasts are received here but cause no UI change.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(str);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean bool = true;
      if ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // Decides before the playlist is replaced whether the service should follow it. The answer
        // is yes when the service exists and has no playlist or has this same one.
        if ((Audio475034.this.audioService == null) || ((Audio475034.this.audioService.getPlaylist() != null) && (!Audio475034.this.audioService.getPlaylist().isSameAs(Audio475034.this.playlist)))) {
          bool = false;
        }
        Playlist.RepeatMode localRepeatMode1 = Audio475034.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode1 = Audio475034.this.getShuffleMode();
        Playlist localPlaylist1 = Audio475034_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          Audio475034.this.playlist = localPlaylist1;
          // The stored modes override those in the loaded file, so the user's last choice wins.
          Audio475034.this.playlist.repeatMode = localRepeatMode1;
          Audio475034.this.playlist.shuffleMode = localShuffleMode1;
          Audio475034.this.syncServicePlaylist(Audio475034.this.playlist);
          Audio475034.this.refreshTrackList();
          Audio475034.this.updateShuffleIndicator(Audio475034.this.getShuffleMode());
          Audio475034.this.updateRepeatIndicator(Audio475034.this.getRepeatMode());
          // Saved right away so that the manager's file matches what is shown.
          Audio475034.this.savePlaylist();
          if (bool)
          {
            Audio475034.this.audioService.setPlaylist(Audio475034.this.playlist);
            Audio475034.this.audioService.startIndex = 0;
          }
          Audio475034.this.refreshPlayerUi();
          // A paused session of this playlist resumes the blinking time display after the load.
          if ((Audio475034.this.audioService != null) && (Audio475034.this.isPlayingCurrentPlaylist()) && (Audio475034.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) && (Audio475034.this.titleBlinker != null)) {
            Audio475034.this.titleBlinker.start();
          }
        }
        return;
      }
      if ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        // No saved copy could be loaded, so the playlist is rebuilt from resources.
        Audio475034.this.expandPlaylist();
        return;
      }
      if ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((Audio475034.this.audioService == null) || ((Audio475034.this.audioService.getPlaylist() != null) && (!Audio475034.this.audioService.getPlaylist().isSameAs(Audio475034.this.playlist)))) {
          bool = false;
        }
        Playlist.RepeatMode localRepeatMode2 = Audio475034.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode2 = Audio475034.this.getShuffleMode();
        Playlist localPlaylist2 = Audio475034_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null)
        {
          Audio475034.this.playlist = localPlaylist2;
          Audio475034.this.playlist.repeatMode = localRepeatMode2;
          Audio475034.this.playlist.shuffleMode = localShuffleMode2;
          Audio475034.this.syncServicePlaylist(Audio475034.this.playlist);
          Audio475034.this.refreshTrackList();
          Audio475034.this.updateShuffleIndicator(Audio475034.this.getShuffleMode());
          Audio475034.this.updateRepeatIndicator(Audio475034.this.getRepeatMode());
          if (bool)
          {
            Audio475034.this.audioService.setPlaylist(Audio475034.this.playlist);
            Audio475034.this.audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        Audio475034.this.hideRefreshProgress();
        return;
      }
      if ((!"com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.dev.app.talal.madah.Audio475034.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // A status that is not a PlaylistStatus name makes valueOf throw.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            // Only an expanding error stops the refresh spinner. Save and load errors are ignored.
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
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      // Broadcasts are ignored while the service plays a different playlist. They describe tracks
      // this screen does not show.
      if (!Audio475034.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(str))
      {
        String str5 = paramIntent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
        paramIntent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(str5))
        {
        // Preparing, Stopped, Playing and Paused each reset the controls to match. Paused alone
        // starts the blink.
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
          // On stop, a real title is cleared to "". The "no track" text stays.
          if ((Audio475034.this.statusText != null) && (!Audio475034.this.statusText.equals(Audio475034.this.getString(R.string.no_track)))) {
            Audio475034.this.setTrackTitle("");
          }
          break;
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
        // Every state change redraws the rows so that the playing marker follows the service.
        RecyclerView.Adapter localAdapter2 = Audio475034.this.trackList.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(str))
      {
        if (Audio475034.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
          Audio475034.this.seekBar.setProgress(i);
          Audio475034.this.setCurrentTime(TimeFormatter.format(i));
        }
        return;
      }
      if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        String str4 = paramIntent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
        // Empty text shows "no track". Text arriving after a stop is blanked unless "no track" is
        // already shown.
        if ((str4 != null) && (str4.length() != 0))
        {
          if ((Audio475034.this.audioService != null) && (Audio475034.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (Audio475034.this.statusText != null) && (!Audio475034.this.statusText.equals(Audio475034.this.getString(R.string.no_track)))) {
            str4 = "";
          }
        }
        else
        {
          str4 = Audio475034.this.getString(R.string.no_track);
        }
        Audio475034.this.setTrackTitle(str4);
        return;
      }
      if ((!"com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(str)) && ("com.dev.app.talal.madah.broadcast.ERROR".equals(str)))
      {
        String str3 = paramIntent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
        if (str3 != null) {
          Audio475034.this.setTrackTitle(str3);
        }
      }
    }
  }
  
  // Brings the cache service's per-track state in line with the playlist and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = Audio475034.this.playlist;
      boolean bool5 = false;
      if ((localPlaylist != null) && (Audio475034.this.audioCacheService != null))
      {
        // A cached flag is kept only when on Wi-Fi with the file present. Otherwise it is cleared.
        boolean bool1 = NetworkUtils.isWifi();
        boolean bool2 = NetworkUtils.isOnline();
        if (Audio475034.this.audioService != null)
        {
          boolean bool4 = Audio475034.this.playlist.isSameAs(Audio475034.this.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in as the item being
          // played.
          AudioItem localAudioItem1 = bool4 ? Audio475034.this.audioService.getCurrentItem() : AudioItem.empty();
          int i = Audio475034.this.playlist.size();
          // The loop stops early on cancel, as when onStop cancels the task.
          for (int j = 0; (j < i) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem4 = Audio475034.this.playlist.getItem(j);
            if (localAudioItem4 != null)
            {
              String str2 = localAudioItem4.uri;
              boolean bool7 = localAudioItem4.matches(localAudioItem1);
              if (Audio475034.this.audioCacheService.hasItem(str2))
              {
                CacheItem localCacheItem3 = Audio475034.this.audioCacheService.getCacheItem(str2);
                if (localCacheItem3.downloaded)
                {
                  if (!((bool1) && (Audio475034.this.isCacheFilePresent(localCacheItem3.fileName))))
                  {
                    Audio475034.this.audioCacheService.setDownloaded(str2, false);
                    bool5 = true;
                  }
                }
                else if (localCacheItem3.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((bool1) && (Audio475034.this.isCacheFilePresent(localCacheItem3.fileName))) {
                    Audio475034.this.audioCacheService.setDownloaded(str2, true);
                  } else {
                    Audio475034.this.audioCacheService.setItemStatus(str2, CacheItem.CacheState.NONE);
                  }
                  bool5 = true;
                }
                CacheItem.CacheState localCacheState4 = localCacheItem3.state;
                // Queued downloads are re-queued only while online, and only for remote, non-live
                // items.
                if ((bool2) && (localCacheState4 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem4.isCacheable()) && (!localAudioItem4.type.isLiveStream())) {
                    Audio475034.this.audioCacheService.queueDownload(localAudioItem4.uri);
                  }
                }
                else if (((localCacheState4 == CacheItem.CacheState.PLAYING) || (localCacheState4 == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool7)))
                {
                  Audio475034.this.audioCacheService.setItemStatus(str2, CacheItem.CacheState.STOPPED);
                  bool5 = true;
                }
              }
              // The current item's state is taken from the service: streaming, playing or paused.
              // Any other state leaves it unchanged.
              if ((bool4) && (bool7))
              {
                CacheItem.CacheState localCacheState5;
                if (Audio475034.this.audioService.isPlaying())
                {
                  if (Audio475034.this.audioService.isStreaming()) {
                    localCacheState5 = CacheItem.CacheState.STREAMING;
                  } else {
                    localCacheState5 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!Audio475034.this.audioService.isPaused()) {
                    continue;
                  }
                  localCacheState5 = CacheItem.CacheState.PAUSED;
                }
                Audio475034.this.audioCacheService.setItemStatus(str2, localCacheState5);
                bool5 = true;
              }
            }
          }
        }
        else
        {
          // Without a player service, only the downloaded and cached flags are reconciled. The
          // playing states are left as they are.
          int k = Audio475034.this.playlist.size();
          for (int m = 0; (m < k) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem2 = Audio475034.this.playlist.getItem(m);
            if (localAudioItem2 != null)
            {
              String str1 = localAudioItem2.uri;
              if (Audio475034.this.audioCacheService.hasItem(str1))
              {
                CacheItem localCacheItem1 = Audio475034.this.audioCacheService.getCacheItem(str1);
                if (localCacheItem1.downloaded)
                {
                  if ((bool1) && (Audio475034.this.isCacheFilePresent(localCacheItem1.fileName))) {
                    continue;
                  }
                  Audio475034.this.audioCacheService.setDownloaded(str1, false);
                }
                else
                {
                  if (localCacheItem1.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((bool1) && (Audio475034.this.isCacheFilePresent(localCacheItem1.fileName))) {
                    Audio475034.this.audioCacheService.setDownloaded(str1, true);
                  } else {
                    Audio475034.this.audioCacheService.setItemStatus(str1, CacheItem.CacheState.NONE);
                  }
                }
                bool5 = true;
              }
            }
          }
        }
      }
      return new Boolean(bool5);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The list is not touched after a cancel or when the list view is gone.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (Audio475034.this.trackList != null))
      {
        RecyclerView.Adapter localAdapter = Audio475034.this.trackList.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
