/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound playback service. On creation the playlist
 * is either built at once from four resource arrays or requested from a playlist manager service,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into the shown playlist,
 * then hands to the service and adapter. onStart binds the service and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so the service fields and receivers are live
 * only between the two. Playback changes come back through AudioServiceReceiver and a one-second
 * progress runnable, while shuffle and repeat modes are kept in shared preferences that both the
 * menu and the indicator buttons read. A per-track context menu shares a track, shows its info in
 * a dialog, or saves it as ringtone, notification or alarm sound after a permission flow.
 */
package com.dev.app.talal.madah;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * Implements the button, row-click and row context callbacks, so the control bar and the list
 * adapter both report back into this one activity, which owns the playlist and the service
 * connection.
 */
public class Audio475030 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each value saved under
     * one must be read under the same key, or it is silently lost after rotation or process
     * recreation.
     */
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";
    
    /**
     * Keys in the getPrefs file holding the enum names of the shuffle and repeat modes; the
     * getters parse them with valueOf, which throws if a stored string is not a constant name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * One file name is used for load, save and expand requests and for the load intent built for
     * cached playback, so all of them refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio475030_playlist.json";
    
    /**
     * -1 means not yet chosen; onCreate replaces it with AppNameHelper's default index before it
     * is used to build the app-name line in share texts.
     */
    int themeId = -1;
    
    private static boolean ready = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    
    /**
     * Vibrant toolbar colour copied onto the control bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    
    /**
     * Last text passed to setTrackTitle. Compared against the no_track string to tell whether a
     * real title is showing, and saved across recreation so onCreate can put it back.
     */
    private String statusText;
    
    // Request codes for ringtone and permissions
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 means nothing pending. The permission flows store the menu group here and the track
     * position in pendingRingtoneType; onActivityResult retries only when both are set, and every
     * exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    // Toast
    private Toast toast = null;
    
    // Theme
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour of the shuffle and repeat indicators while their mode is off; applyThemeColors first
     * sets it to the accent, then to the palette's accent when a toolbar theme exists.
     */
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Null until onServiceConnected, since binding is asynchronous; for this reason almost every
     * use below checks it first. onDestroy sets it back to null.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack rebinds when
     * it is false while audioService is still set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while the first connection callback is still pending.
     */
    private boolean bindRequested = false;
    
    /**
     * Set by cacheConnection; the cache actions in the context menu fall back to starting the
     * cache service with an intent whenever it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    
    /**
     * All start true; they decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar menu keeps the share action (shown as an always-visible icon) or
     * removes it.
     */
    private boolean shareOptionEnabled = true;
    
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only if
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Cancelled and dropped in onStop so a cache pass cannot outlive the started state.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingTask;
    
    /**
     * Inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the info dialog, kept across recreation and
     * applied after layout in onPrepareDialog; reset to 0 for a newly shown track.
     */
    int trackInfoScrollY;
    
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * True when the track lists must be expanded by the playlist manager; such playlists are
     * loaded, saved and refreshed through that service, while other playlists are built directly
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0; onCreate sets it false, and both autoplay paths clear it
     * after use.
     */
    private boolean autoPlayFirst;
    
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent; consumed once and reset to
     * -1 by refreshAdapter or by the service connection, whichever runs it first.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Looked up in onCreate; later code calls getAdapter() on it without a null check, so the
     * layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The refresh action item, null until onCreateOptionsMenu keeps it or when the menu drops it;
     * its expanded action view serves as the progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is known, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh item stays in the menu; true for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    
    /**
     * True while the info dialog should be showing; both dialog buttons reset it, and onCreate
     * uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. When the service already holds the same playlist, this field
     * is switched to the service's own instance, so index and state changes made by either side
     * are seen by both.
     */
    private Playlist playlist;
    
    /**
     * These views are looked up lazily and cached; onStop nulls seekBar and titleView so that they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Flipped by the blink runnable after each use, so successive runs alternate the time text
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created with the looper of the thread building the activity, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Contents of info dialog 2, filled by showTrackInfo and saved in onSaveInstanceState so the
     * dialog can be rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
     * pending, and it is saved so onCreate can tell.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewHtml: a live-stream URI equal to it skips the network fetch and shows
     * title-only info. It is volatile so that a write on one thread is visible on the others.
     */
    volatile String lastBadHtml;
    
    /**
     * Returns "audio_event": the lower-cased type word plus a fixed suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Example: title "A", artist "B", year "1999" gives "A (B, 1999)". Remote items append " "
     * plus the URI. With no title the result is the bare URI, or an empty string if there is none.
     * The result is wrapped in listening_to, unless it is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // Parentheses appear only when at least one of artist, album and year is present,
                // and missing parts leave no stray comma; title "A" with only album "C" gives "A
                // (C)", with only year "1999" gives "A (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = itemTitle + " (";
                    
                    if (hasArtist)
                    {
                        title += artist;
                        
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    
                    title += ")";
                }
                else
                {
                    title = itemTitle;
                }
                
                // Only titled items get the URI appended; an untitled item already shows its URI
                // as the whole text below.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }
        
        // Empty text stays empty, so that the callers can detect it and substitute the app-name
        // line instead.
        title = title.length() == 0 ? "" : getString(R.string.listening_to, title);
        
        return title;
    }
    
    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * to save it afterwards; the answer comes back as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which stops the refresh animation started at the end here.
     */
    private void startPlaylistExpand()
    {
        Intent playlistIntent = new Intent("com.dev.app.talal.madah.Audio475030.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio475030_PlaylistManager.class);
        
        // The builder gets the same name, source, saved modes and id as the resource-built
        // playlist in onCreate; the built playlist is stored as the manager's current playlist
        // before the service is started.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio475030/playlist_905366_532887_475030";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        
        Audio475030_PlaylistManager.setCurrentPlaylist(builder.build());
        
        playlistIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475030_track_files);
        playlistIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475030_track_titles);
        playlistIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475030_track_descriptions);
        playlistIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475030_track_types);
        playlistIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService returns at once; the expansion runs in the manager service and its result
        // arrives later as a broadcast.
        startService(playlistIntent);
        
        startRefreshAnimation();
    }
    
    /**
     * Attaches the current playlist to the list, restores the saved scroll row, and then performs
     * any pending autoplay once the playback service is known.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        // The first call creates the adapter with this activity as its click and context listener;
        // later calls only swap the playlist, so the RecyclerView keeps one adapter instance.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio475030));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs)
        {
            // Row saved by savePlaybackState; 0 (the top) when nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // If needed, auto-start/switch to a specific track
        if (playlist != null && audioService != null)
        {
            // autoPlayTrack wins over autoPlayFirst. A track starts only if the service is
            // stopped, or paused on a different playlist, so a launch intent never interrupts
            // playback already running; for example, with the service paused on this same playlist
            // and autoPlayTrack 3, nothing plays but the request is still dropped.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No autoplay request: return without touching autoPlayFirst.
                return;
            }
            
            // Both requests are one-shot: once handled here they are not repeated by the service
            // connection callback.
            autoPlayFirst = false;
        }
    }
    
    /**
     * Named preferences file holding the shuffle and repeat modes; separate from getPreferences,
     * which holds this activity's list row, player state and current track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Reads the saved repeat mode, with OFF stored as the default. valueOf never returns null, so
     * the playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        
        final SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Same scheme as getSavedRepeatMode with SEQUENTIAL as the default; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        
        final SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * Stores the first fully visible row (0 when no row is fully visible) so refreshAdapter can
     * scroll back to it, plus the playlist's player state name and current index. commit writes
     * synchronously before returning.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int currentPositionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPositionIndex == RecyclerView.NO_POSITION)
            {
                currentPositionIndex = 0;
            }
            
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs)
            {
                final SharedPreferences.Editor ed = prefs.edit();
                if (null != ed)
                {
                    ed.putInt("listIndex", currentPositionIndex)
                            ;
                    
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name())
                                .putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    
    // Determine whether the current playlist is *the* current (i.e. selected)
    // playlist, regardless of what track is currently playing.
    private boolean isPlayingCurrentPlaylist()
    {
        // Compares playlist identity with isSameAs, so it stays true while the service moves
        // between tracks of the same playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Before API 23 the write-settings permission is granted at install time, so only M and later
     * need to ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        
        return result;
    }
    
    /**
     * Counts the device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as cellular. The ringtone menu entry and setting a phone ringtone both depend on
     * this.
     */
    private boolean isCellularDevice()
    {
        boolean isCellularDevice = false;
        
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            isCellularDevice = true;
        }
        
        return isCellularDevice;
    }
    
    /**
     * Expanding the refresh item's action view shows the progress indicator. Before
     * onCreateOptionsMenu has run there is no item, so the request is recorded and replayed there.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }
    
    /**
     * Also clears a pending start, so a refresh that finished before the menu existed does not
     * start spinning afterwards.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        
        progressStartPending = false;
    }
    
    /**
     * Brings the seek bar, times, title and buttons in line with the service. With this playlist
     * active and prepared, the bar's range is the duration and the progress loop starts while
     * playing; with another playlist or no service, all controls go back to defaults and the list
     * is redrawn.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                {
                    // The duration in the units the service reports becomes the bar's maximum, so
                    // progress values taken from getPosition line up with it.
                    seekBar.setMax(audioService.getDuration());
                    
                    // If we don't have a title yet, use the service's
                    // now-playing text
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    final int position = audioService.getPosition();
                    String positionText = "0:00";
                    // -1 means the service has no position to report; the bar and the time label
                    // show zero instead.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    
                    final int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1)
                    {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);
                    
                    if (audioService.isPlaying())
                    {
                        // Starts the progressUpdater loop one second from now; the loop reposts
                        // itself only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // Listener re-installed on every refresh; only drags by the user seek, and only
                // while this playlist is the service's, otherwise just the time label follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser)
                            {
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                            
                            @Override
                            public void onStartTrackingTouch(SeekBar seekbar)
                            {
                            }
                            
                            @Override
                            public void onStopTrackingTouch(SeekBar seekbar)
                            {
                            }
                        });
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled so that the user cannot drag a bar that belongs to no playing track of
                // this list.
                seekBar.setEnabled(false);
                
                // Revert to default state
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                // Redraws the rows, so none of them still shows a playing or paused marker from
                // the service's list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this activity's playlist is playing
        boolean showPause = playing && isPlayingCurrentPlaylist();
        
        // Buttons are looked up only when not cached; exactly one of the two is visible after this
        // method, whichever state is passed.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    
    private void startBlinking()
    {
        // Null-checked because the Blinker field is set during construction and may not exist for
        // callers running before it.
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }
    
    private void stopBlinking()
    {
        // Makes the time text visible again after stopping, since the last blink may have left it
        // invisible.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateModeIndicators()
    {
        // Shows the modes stored in preferences, not the playlist's fields, so the indicators
        // match what the menu shows.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }
    
    // Points the service at the given playlist, carrying over the service's
    // current track and player state when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called on the Playlist class, not on an instance, before the comparisons below.
                Playlist.prepare();
                // Callers have already set playlist to newPlaylist, so this compares the service's
                // list with the new one; equal lists skip the index carry-over, and a different
                // playlist (not isSameAs) returns early, so the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    
                    // Keeps the service playlist's index while it still points at the item the
                    // service is playing; otherwise the item is searched in the new list by
                    // identity, then by URI, and stays -1 if not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // -1 or an out-of-range index leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for equal lists and for the same list, so the new list always takes over
                // the service's player state before replacing its playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no service playlist at all, the new list is handed over without any index or
            // state carried over.
            audioService.setPlaylist(newPlaylist);
            // Every path that hands a playlist to the service also resets startIndex to 0.
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Makes the current playlist the manager's current one, then asks it to save to
     * PLAYLIST_FILENAME; completion arrives later as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.dev.app.talal.madah.Audio475030.PlaylistManager.action.SAVE", null,
                this, Audio475030_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio475030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Connection callbacks for the playback service bound in onStart and playTrack.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // The binder carries a reference to the service; the result of get() is used
                    // as is, and the code below checks it for null.
                    audioService =
                            (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    
                    // The UI is refreshed first, so a paused track begins blinking over already
                    // current position and title values.
                    refreshPlaybackUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                    
                    if (playlist != null && audioService != null)
                    {
                        // Check to see what the service is currently playing
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service adopts this playlist without autoplay. If it already
                        // holds the same playlist, the activity switches to the service's instance
                        // and the adapter follows; a different playlist in the service is left
                        // alone.
                        if (servicePlaylist == null || servicePlaylist.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.isSameAs(servicePlaylist))
                        {
                            // Use the service's playlist instance
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            
                            // Update the adapter to use the service playlist
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                            }
                        }
                        
                        // If needed, auto-start/switch to a specific track
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        }
                        else if (autoPlayFirst)
                        {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                    
                    // Indicators are redrawn last so that they show the saved modes once the
                    // service is known.
                    updateModeIndicators();
                }
                
                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    // Only the bound flag drops; audioService keeps its last value until onDestroy
                    // clears it.
                    serviceBound = false;
                }
            };
    
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className,
                        IBinder service)
                {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    
                    // Sets the cache service's current file and preloads this activity's cache
                    // file as soon as the connection exists.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.preload("Audio475030_cache.dat");
                }
                
                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    cacheBound = false;
                    // A pending cache request is dropped along with the connection.
                    pendingTask = null;
                }
            };
    
    // Toggles the current time text on and off while paused
    private Blinker blinkHelper = new Blinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // The visibility is set from blinkVisible before flipping it, so runs
                    // alternate visible and invisible; how often it runs is decided by Blinker.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Maps playback service broadcasts onto the control bar and the list, from onStart to onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            // Only react to broadcasts while this activity's playlist is the
            // service's playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            
            if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action))
            {
                final String state =
                        intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
                intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                
                // valueOf throws if the STATE extra is missing or is not a PlayerState constant
                // name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState)
                {
                    // The pause button shows already while the track loads, and progress and
                    // blinking are reset for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        // Revert to default state
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        
                        break;
                    case Stopped:
                        // seekBar may have been cleared by onStop or never looked up, so it is
                        // found again before resetting.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        
                        // Revert to default state
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, but a title that already reads no_track is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    case Playing:
                    {
                        // refreshPlaybackUi sets the new duration and starts the one-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        // The time text blinks until a Playing, Preparing or Stopped broadcast
                        // stops it.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                
                // Every state change redraws the rows so their markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applied only when the seek bar is cached; otherwise the next refresh takes the
                // position from the service.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped with a real title showing, incoming
                // text is replaced by an empty title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // While stopped, clear the title instead
                    text = "";
                }
                
                setTrackTitle(text);
            }
            else if ("com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action))
            {
                // Display error string if there is one
                String errorMessage = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it was.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Background pass that reconciles each playlist item's cache record with file presence,
     * connectivity and the service's current track. It returns whether anything changed, so
     * onPostExecute can redraw the list; the activity field must be set before execute, as it is
     * used at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio475030 activity;
        
        @Override
        protected final Object doInBackground(Object[] notUsed)
        {
            boolean cacheChanged = false;
            
            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Connectivity is sampled once per pass, so every item in one run is judged
                // against the same values.
                final boolean wifiConnection = NetworkUtils.isWifi();
                final boolean onlineConnection = NetworkUtils.isOnline();
                
                if (activity.audioService != null)
                {
                    // With a different service playlist, currentItem is an empty item, so no row
                    // matches it and every PLAYING or STREAMING record is reset below.
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    final int n = activity.playlist.size();
                    // The loop checks for cancellation on every item, so cancel(true) in onStop
                    // ends the pass early.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem iItem = activity.playlist.getItem(i);
                        if (iItem == null)
                        {
                            continue;
                        }
                        
                        final String uri = iItem.uri;
                        final boolean isCurrentItem = iItem.matches(currentItem);
                        if (activity.cacheService.hasItem(uri))
                        {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            
                            // A download flag counts as usable only when isWifi() is true and the
                            // cached file exists; otherwise the flag is cleared.
                            if (cacheItem.downloaded)
                            {
                                // Clear the downloaded flag if the cached file
                                // can no longer be used
                                if (!(wifiConnection && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (wifiConnection && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                
                                cacheChanged = true;
                            }
                            
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued items are handed to the download queue again only when
                            // online, and only if the item is cacheable and not a live stream.
                            if (onlineConnection && state == CacheItem.CacheState.QUEUED)
                            {
                                if (iItem.isCacheable() && !iItem.type.isLiveStream())
                                {
                                    activity.cacheService.queueDownload(iItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrentItem))
                            {
                                // Only the current track can be playing
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        
                        // Mirror the playback state of the current track
                        if (samePlaylist && isCurrentItem)
                        {
                            // Playing becomes STREAMING or PLAYING according to the service,
                            // paused becomes PAUSED; any other state skips the item via continue,
                            // leaving cacheChanged as it was.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }
                            cacheChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the download flags are checked, by the same rule as
                    // above: a flag survives only when isWifi() is true and the file exists, and a
                    // DOWNLOADED state is promoted or reset to NONE.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem iItem = activity.playlist.getItem(i);
                        if (iItem == null)
                        {
                            continue;
                        }
                        
                        final String uri = iItem.uri;
                        if (activity.cacheService.hasItem(uri))
                        {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            
                            if (cacheItem.downloaded)
                            {
                                if (wifiConnection && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                
                                if (wifiConnection && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            
                            cacheChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            
            // The flag is boxed because the task is declared with raw Object results.
            return new Boolean(cacheChanged);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * Runs on the UI thread; redraws only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receives the playlist manager's broadcasts for load, expand, save and error, from onStart to
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean updateServicePlaylist = true;
            
            if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service if the service is
                // not playing another playlist
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }
                
                // Modes are read before the swap; whatever modes the loaded list carries are
                // overwritten with them below.
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                
                final Playlist newActivityPlaylist = Audio475030_PlaylistManager.getCurrentPlaylist();
                if (newActivityPlaylist != null)
                {
                    playlist = newActivityPlaylist;
                    
                    // Make sure the new Playlist retains the saved
                    // RepeatMode and ShuffleMode
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    // Order matters: sync with the service first so the new list carries the
                    // service's index and state, then show it (running any autoplay), redraw
                    // indicators, and write it back to disk.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving after a load stores the current modes on disk; the expand branch
                    // below does not save here, since its request already asked the manager to
                    // save after expanding.
                    savePlaylist();
                    
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    // Refreshed after the handover so the controls reflect whether this playlist
                    // is now the service's.
                    refreshPlaybackUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, for example one older than the max age given to
                // loadPlaylist, so the list is rebuilt by expansion.
                startPlaylistExpand();
            }
            else if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }
                
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                
                final Playlist newActivityPlaylist = Audio475030_PlaylistManager.getCurrentPlaylist();
                if (newActivityPlaylist != null)
                {
                    playlist = newActivityPlaylist;
                    
                    // Make sure the new Playlist retains the saved
                    // RepeatMode and ShuffleMode
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Runs even when no playlist came back, so the progress indicator always stops
                // after an expansion answer.
                stopRefreshAnimation();
            }
            else if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String error =
                        intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws on an unknown status name; only an expansion error has a
                    // spinning indicator to stop.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        // The results of both calls are discarded.
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio475030_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens, read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override protected void onToolbarSwatchReady(int vibrantColor,
            int dominantColor)
    {
        // -1 means the swatch has no vibrant colour; then only the accent is applied, and a
        // dominantColor of -1 makes applyThemeColors fall back to the theme palette.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(dominantColor);
    }
    
    @Override protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override protected void onUserLeaveHint()
    {
    }
    
    @Override protected boolean isParentReachable()
    {
        // Asked through the shared static helper with a fixed style name.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        
        // Saved only while a fetch runs; after recreation its presence alone makes onCreate treat
        // a dialog as showing.
        if (pendingItem != null)
        {
            state.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        
        // Stores the last bad URL so that a stream that failed before is not fetched again after
        // recreation.
        state.putString(STATE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The offset is read live from the dialog's scroll view, since the user may have scrolled
        // after the dialog opened.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        
        state.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        // Refresh and expansion flags are saved so the restored menu keeps the refresh item and
        // its spinner.
        state.putBoolean(STATE_KEY_START_PROGRESS, progressStartPending);
        state.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATE_KEY_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Back from the system write-settings screen: the pending save is retried if the
            // permission is now granted, otherwise the request is dropped.
            case SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    // Both values are needed: the menu group picks the sound type and the second
                    // value is the track position.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        startSaveWithPermission(pendingRequestCode,
                                pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            final SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleModeMenuId =
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleModeItem =
                        shuffleMenu.findItem(shuffleModeMenuId);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        
        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            final SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null)
            {
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;
                // Each repeat mode maps to its radio item; OFF stays the default id if the switch
                // matches nothing.
                switch (savedRepeatMode)
                {
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                }
                
                final MenuItem repeatModeItem =
                        repeatMenu.findItem(repeatModeMenuId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; shuffle changes below apply even without one but
                // leave handled false, so the item is also passed to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // savePlaybackState() MUST be before save state, otherwise we
                // get the wrong first visible index
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stops through a service intent rather than a direct call, and counts as handled
                // even with no service.
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
            {
                String title = "";
                // Prefers the service's now-playing text while it is prepared, adding the URI for
                // remote items; otherwise builds the text from this playlist's current item; with
                // no text at all, the app-name line is shared.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A no_track text from the service is not shared, so the app-name fallback
                    // below takes over.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    
                    // Remote tracks also share their URL
                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null &&
                            nowPlayingItem.isRemote())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to,
                            com.dev.app.talal.madah.AppNameHelper.getName(this, themeId));
                }
                
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                // Plain text is sent with ACTION_SEND and no chooser.
                startActivity(intent);
                
                handled = true;
                break;
            }
        }
        
        // Handled items return true; others go to super, and false is returned only if super
        // declines too.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        
        return false;
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share shows as a toolbar icon when enabled and is removed from the menu otherwise.
        if (shareOptionEnabled)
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
            // We're not showing the share option on the action bar, so remove it
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when the playlist needs refreshing; a refresh started
        // before the menu existed begins spinning now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Remove the reference
            refreshItem = null;
            
            // Remove the refresh option
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries use the group id for the action and the item id for the track position, which
        // onContextItemSelected decodes: 6 info, 1 ringtone (phones only), 2 notification, 3
        // alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Set the context menu title to the track title
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String name = item.title;
                menu.setHeaderTitle(name);
                
                // Track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                // An invalid item at a valid index gets the generic title and no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneMenuEnabled && isCellularDevice())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            
        }
    }
    
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The position travels as the item id; -1 means no track, so the item goes to super.
        final int position = item.getItemId();
        
        // Validate the track position
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        final int groupId = item.getGroupId();
        
        switch (groupId)
        {
            // Each sound type first checks the write-settings permission; without it,
            // requestWriteSettingsPermission stores the request and onActivityResult resumes it.
            // The position is passed as the second argument.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSaveWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSaveWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSaveWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the selected row's text from buildNowPlayingText, falling back to the
                // app-name line; a missing item or playlist shows an error toast instead.
                if (shareMenuEnabled)
                {
                    String text = "";
                    
                    final Intent intent;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        com.dev.app.talal.madah.AppNameHelper.getName(this, themeId));
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            intent = null;
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Remembers the item and opens progress dialog 3; onPrepareDialog starts the fetch
            // that suits the item's kind.
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Caches a track and plays it when the download completes: a PLAY service intent with
            // index, playlist id, manager prefix and optional title, plus a nested PendingIntent
            // to reload the saved playlist.
            case 11:
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // Request code for the playback PendingIntent
                        int requestCode = IdGenerator.next();
                        
                        // Create a PendingIntent to start playback immediately
                        // after the caching completes
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = selectedItem.title;
                        
                        Intent playIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra(
                                    "com.dev.app.talal.madah.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio475030_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", trackTitle);
                        }
                        
                        // Create the load Intent
                        Intent loadIntent = Audio475030_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        
                        // Add the playlist load Intent to the extras
                        playIntent.putExtra(
                                "com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        
                        // Convert playIntent into a PendingIntent
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri, false,
                                        true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", pendingIntent);
                                
                                startService(intent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(position);
                    // Same checks as group 11: only cacheable, non-live items are queued, without
                    // autoplay.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
                            
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
                playTrack(position);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the row is the service's current track of this same playlist;
            // autoplay is switched off first.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    final Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Same check as pause, but sends the stop action.
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: for the current track the service seeks to 0 and the stored cache progress
            // is reset; for another row only the cache progress is reset. The list redraws only
            // when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changePlayer = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(position),
                                    0);
                        }
                        changePlayer = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changePlayer = true;
                    }
                    
                    if (changePlayer)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent when no cache service is
            // bound.
            case 19:
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
                            
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        // Every recognised group counts as handled, even when its checks did nothing.
        return true;
    }
    
    /**
     * Sets the playlist's current index, then, if the adapter has an item there and a service is
     * known, hands over the playlist and sends the play action with the index. With audioService
     * null, nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final PlaylistAdapter audioAdapter =
                adapter != null ? (PlaylistAdapter) adapter : null;
        final AudioItem item = audioAdapter != null ? audioAdapter.getItem(index) : null;
        
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                
                final Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", index);
                startService(intent);
                
                // Clearing the cached title view makes refreshPlaybackUi treat the title as
                // missing and show the service's now-playing text.
                titleView = null;
                
                // After a disconnect, audioService is still set but not bound, so the play intent
                // is reused to bind again; the connection callback then refreshes the UI.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid, non-live item; phone ringtones also
     * need a cellular device. The ringtone service gets item, folder and type, and every failure
     * case shows a toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            final Intent intent;
            if (null != playlist)
            {
                AudioItem item = null;
                
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                
                if (null != item)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (isCellularDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Throws for any type other than the three RingtoneManager constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String type;
        
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return type;
    }
    
    // Activity events
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            // Play always gives this playlist to the service, even if it was playing another one,
            // and plays the current index (0 without a playlist).
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    final Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio475030.this, audioService.getClass());
                    intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio475030.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio475030.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With this playlist active, the service moves; otherwise only the playlist's
                // current index moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(
                            audioService.getPrevAction(), null,
                            Audio475030.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous; the playlist is advanced with MANUAL as the reason.
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio475030.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes, based on the saved value rather than the playlist
                // field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
                switch (savedRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Local broadcasts only reach receivers in this app process; the receivers registered in
        // onStart use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio475030_activity_title);
        
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (musicControlsStub != null)
        {
            // With NO_ID the inflated root keeps the id from its own layout; if inflation yields
            // nothing, the stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // The control buttons exist only after the stub is inflated, so they are looked up after
        // it.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeId == -1)
        {
            themeId = com.dev.app.talal.madah.AppNameHelper.getDefaultIndex(this);
        }
        
        boolean showDialog;
        // Restores dialog, info and refresh state; the track title is shown again before the
        // service reconnects.
        if (savedInstanceState != null)
        {
            showDialog = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showDialog;
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                // A pending fetch counts as a showing dialog, which below sets the playlist max
                // age to 0.
                showDialog = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            progressStartPending = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }
        else
        {
            showDialog = false;
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayFirst = false;
        
        // If the manager is idle, expandable lists are loaded from disk with a one-day max age (0
        // while a dialog is showing or pending), and other lists are built synchronously from
        // resources. If it is busy, its broadcast will deliver the list.
        if (!Audio475030_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475030_track_types,
                    R.array.Audio475030_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMilliSecs = (!showingTrackInfo && !showDialog) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliSecs);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio475030/playlist_905366_532887_475030";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio475030_track_files,
                        R.array.Audio475030_track_titles,
                        R.array.Audio475030_track_descriptions,
                        R.array.Audio475030_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio475030_track_types,
                        R.array.Audio475030_track_files);
            }
            
            // Restarts the spinner for an expansion still running in the manager.
            if (Audio475030_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 selects the theme palette's contrast colour as the accent.
        applyThemeColors(-1);
    }
    
    private void applyThemeColors(int accentColor)
    {
        // -1 derives the accent from the toolbar theme's palette; with no theme attribute, the
        // previous accent stays.
        if (accentColor == -1)
        {
            int themeAttrId = ThemeUtils.resolveThemeRes(this,
                    R.attr.toolbar_theme);
            if (themeAttrId != 0)
            {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this,
                        themeAttrId));
                this.accentColor = accentColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        
        // tint starts as the accent and becomes the palette's accent when a toolbar theme exists,
        // so with no theme both colours match.
        this.tintColor = this.accentColor;
        
        int themeAttrId = ThemeUtils.resolveThemeRes(this,
                R.attr.toolbar_theme);
        if (themeAttrId != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this,
                    themeAttrId), this.accentColor);
        }
        
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.accentColor);
        }
        
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.accentColor);
        }
        
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Shuffle and repeat use the tint; updateShuffleIndicator and updateRepeatIndicator switch
        // them to the accent while active.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.accentColor);
        }
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        switch (id)
        {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog fills it on
                // every show and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_info_black_24dp)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by button or cancel clears the flag, so saved state does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one; with no task set, cancelling changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Each info section (heading, divider line, text) shows only when its field is non-empty;
        // the title falls back to track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        
                        // Create a listener to handle SHOUTcast data
                        final Audio475030_InfoLoadCallback listener =
                                new Audio475030_InfoLoadCallback(this, item);
                        
                        InfoLoadTask task = new InfoLoadTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        // A URL that failed before shows title-only info without another network
                        // request.
                        handler.post(new Audio475030_TitleOnlyInfo(this, item));
                    }
                }
                else
                {
                    pendingItem = item;
                    
                    // Create a listener to handle the track metadata
                    final Audio475030_AudioInfoCallback listener = new Audio475030_AudioInfoCallback(this, item);
                    
                    if (item.isAsset())
                    {
                        // Get the AssetFileDescriptor by its filename
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        
                        try
                        {
                            final String filenameWithFolder = item.uri;
                            // Asset paths are relative to the playlist folder when one is set;
                            // "a.mp3" in folder "f" opens "f/a.mp3".
                            final String folder = playlist != null ? playlist.folder : null;
                            final String filename;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filenameWithFolder;
                            }
                            else
                            {
                                filename = filenameWithFolder;
                            }
                            
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e)
                        {
                            // A failed open clears the pending state and posts the failure
                            // handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            
                            if (handler != null)
                            {
                                handler.post(new Audio475030_InfoFailure(this));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch, so only a toast is posted.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(Audio475030.this,
                                    R.string.no_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    
    private boolean isNewHtml(String url)
    {
        boolean good = false;
        
        // True for any non-null URL other than the last one recorded as bad; null never counts as
        // new.
        if (url != null && !url.equals(lastBadHtml))
        {
            good = true;
        }
        
        return good;
    }
    
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the text of the current one.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int shuffleColor;
            // SHUFFLE keeps the current drawable and uses the accent; any other mode resets the
            // plain shuffle icon with the tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleColor = tintColor;
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    shuffleColor = tintColor;
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            
            shuffleView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode,
            String toastMessage)
    {
        // Applies the mode to this playlist and reshuffles it on SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameTracks reports false, or when this
            // activity has no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        final SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (null != ed)
            {
                // Stored as the enum name so that getSavedShuffleMode can parse it back with
                // valueOf.
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int repeatColor;
            // OFF uses the tint; ONE_TRACK and ALL_TRACKS use the accent, with the repeat-one icon
            // only for ONE_TRACK.
            switch (mode)
            {
                case OFF:
                    repeatColor = tintColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatColor = accentColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    repeatColor = accentColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    repeatColor = tintColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
                    
            }
            
            repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode,
            String toastMessage)
    {
        // The mode goes to the service, the playlist, the indicator and preferences, so all four
        // agree.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        final SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (null != ed)
            {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both yes and no; it tells them apart by the button argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    
    /**
     * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and also the permission
     * request code; the second argument carries the track position. Example: ringtone on row 4
     * gives startSaveWithPermission(1, 4), then setAsRingtone(4, TYPE_RINGTONE).
     */
    private void startSaveWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; after the user sees the
                // explanation, try again to request the permission.
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio475030.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission already granted: save right away, passing the stored position first and
            // the sound type second.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            // Cleared only after saving; the branches that ask for permission leave both values
            // for their callbacks.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    
    /**
     * Sends the user to the system write-settings page for this package; onActivityResult under
     * SETTINGS_REQUEST_CODE resumes the save.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                //If the user is ok to allow to write settings, send intent
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array counts as denied; the stored position is passed as
                // setAsRingtone's first argument.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The request is cleared whatever the answer, including codes passed to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // The row and track are saved on every pause, so a return restores the list's scroll row.
        savePlaybackState();
        
        retainingInstance = false;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Read again on each start, so a changed preference applies the next time the activity is
        // shown.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested blocks a second bind while the first connection callback is still pending;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            
            final Intent playerIntent =
                    new Intent("com.dev.app.talal.madah.audio.action.START", null,
                            this, AudioService.class);
            playerIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created only when null, so repeated starts never register it twice.
        if (null == audioServiceReceiver)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.dev.app.talal.madah.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (null == ringtoneReceiver)
        {
            final IntentFilter filter =
                    new IntentFilter(
                            "com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (null == playlistReceiver)
        {
            final IntentFilter filter =
                    new IntentFilter(
                            "com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.talal.madah.Audio475030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // On first start the service is usually not yet connected, so this shows defaults until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }
    
    private void setCurrentTimeText(String text)
    {
        // Looked up lazily, like the other views cached by these setters.
        if (null == currentTimeView)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String totalTimeText)
    {
        if (null == totalTimeView)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }
    
    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so saved state and the no_track
        // checks still see the text.
        statusText = title;
        
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Skips saving while the manager is already saving, to avoid a second write of the same
        // file.
        if (playlistExpandable && !Audio475030_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        
        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // A bind that was requested but not yet connected must be undone too, so bindRequested
        // counts here as well.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (null != audioServiceReceiver)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (null != ringtoneReceiver)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cached views are dropped so the next start looks them up again, then any refresh spinner
        // is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its callback does not run for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    // Loads the saved Playlist, if it is not older than the given age
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent(
                "com.dev.app.talal.madah.Audio475030.PlaylistManager.action.LOAD", null, this,
                Audio475030_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    
    // Runnable responsible for updating the seek bar 1x/second
    private Runnable progressUpdater =
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            // Reposts only while playing, so the loop ends on pause or stop; a
                            // later Playing broadcast restarts it through refreshPlaybackUi.
                            int position = audioService.getPosition();
                            if (position != -1)
                            {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                            else
                            {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }
                            
                            if (audioService.isPlaying())
                            {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };
    
    /**
     * Takes the result of an info fetch: pending state is cleared at once, and the dialog work is
     * posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result)
    {
        infoTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    
                    // No result gives the item title and empty stream data. Otherwise the stream's
                    // song title goes under the item title after a blank line: item "T" with song
                    // "S" gives "T", two line breaks, "S"; an empty song title leaves just "T".
                    if (result == null || result == LoadResult.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                audioItem.title + lineBreak + lineBreak + result.getSongTitle() :
                                audioItem.title;
                        
                        // Builds the stream data line by line: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    
                    // A new dialog starts at the top and is shown with the fields set above.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    // The fetch is over: no task or item is pending any more
    void clearTrackInfoState()
    {
        infoTask = null;
        pendingItem = null;
    }
    
    // Drops the last info dialog, so the next one is built anew
    void resetTrackInfoDialog()
    {
        removeDialog(2);
    }
    
    // A new track's info is shown from its top
    void refreshTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.resume();
            
            // Back from the stopped state: an EXPANDED status re-expands, a SAVED one reloads from
            // disk.
            PlaylistStatus playlistStatus = Audio475030_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, the same one day as DateUtils.DAY_IN_MILLIS
                // in onCreate.
                long maxAgeMilliSecs = 1000 * 60 * 60 * 24; // 1 DAY
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }
    
}
