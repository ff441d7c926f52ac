/*
 * Drives an audio playlist screen: it binds to the playback service, listens for local broadcasts
 * from the player, ringtone setter and playlist manager, and mirrors player state into the seek
 * bar, time labels, title and play/pause buttons. The playlist is built from resource arrays, or,
 * when those arrays are expandable, loaded or expanded by the playlist manager service, which
 * returns it through a static slot plus a broadcast before syncPlaylist reconciles it with the
 * service's copy. Shuffle and repeat modes are kept in shared preferences and reread on each
 * query. Context-menu actions cover ringtones, sharing, track info and caching.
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
 * The activity is its own click listener for the player buttons, and refreshPlaylistAdapter passes
 * it three times to the PlaylistAdapter constructor, so track taps arrive in onTrackClick and
 * long-press menus are built in onCreateItemContextMenu.
 */
public class Audio475038 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener {

    private static boolean mFeatureEnabled = true;

    // Support for material theme templates
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor; // color of toolbar background
    /**
     * Doubles as the last title written by setTrackTitle; several callers compare it with the
     * no_track string to decide whether a newer now-playing text may replace it or a stopped state
     * should blank it.
     */
    private String statusText; // text shown as track title

    /**
     * Filled in by playerConnection and cleared in onDestroy; nearly every method checks it for
     * null because binding is asynchronous and the UI can be touched before the connection
     * arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only through cacheConnection; when it is null, the cache menu actions fall back to
     * starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Contents of the track-info dialog: setTrackInfo fills them, onPrepareDialog shows them, and
     * onSaveInstanceState/onCreate carry them across recreation so an open dialog comes back with
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Pending info load data

    AudioItem pendingItem;
    /**
     * The one info-loading task in flight, if any; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewTrackHtml against a live stream's URI: when they match, the fetch is
     * skipped and only the title is shown; it is saved and restored with instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * selects load-versus-build in onCreate, the status check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is waiting, the first track is played once both service and
     * playlist are available; each consumer resets it so the play happens at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed
     * because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before refreshItem existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable on
     * a fresh start and is restored from saved state otherwise.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is up; its OK and cancel handlers reset it, and on restore it
     * also forces a maximum saved-file age of 0 in onCreate.
     */
    boolean showingTrackInfo;

    // Activity variables

    private Playlist playlist;

    // Playlist loading

    private CacheRequest pendingLoad;

    /**
     * View references are looked up lazily with findViewById; onStop nulls seekBar and titleView
     * so they are fetched again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet chosen; onCreate fills it once and the share text passes it to
     * AppNameHelper.getName.
     */
    int appColorIndex = -1;

    // Ringtone

    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the track index, paired with pendingRequestCode holding the menu
     * group; -1 in both means no ringtone request is waiting.
     */
    private int pendingRingtoneType = -1;

    // Preferences

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused toast, so repeated mode taps replace the visible text instead of queuing a
     * new toast per tap.
     */
    private Toast toast = null;
    /**
     * Starting ARGB tint for controls; applyToolbarTheme replaces it with the toolbar's contrast
     * color when the theme provides one.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack checks it to
     * decide between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind twice while a connection is pending; it
     * is not cleared on connect, only in onStop alongside serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Gate the context-menu entries built in onCreateItemContextMenu and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, which is why task callbacks route dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once,
     * either on service connection or in refreshPlaylistAdapter, whichever finds service and
     * playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service; on connect it refreshes the screen, then reconciles
     * playlists, then performs any pending auto-play, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; that
            // lookup may yield null, so the code below keeps checking audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Refresh the screen
            refreshPlayerUi();

            // Blink the current time while paused
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // A paused track of our own playlist starts the blinking current-time label, the
                // same cue the Paused broadcast gives.
                if (blinker != null)
                    blinker.start();
            }

            // Both are needed: without our playlist there is nothing to compare or hand over, and
            // without the service there is nothing to hand it to.
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that is the same as ours wins so its current index
                // and state survive; an empty or missing one is replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Use service playlist if it's not empty and the same as ours
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist? Use service version
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes activity and service share one
                        // object, so index changes made by either are seen by both.
                        playlist = servicePlaylist;
                        // Every handoff resets startIndex to 0 and turns auto-play off so the
                        // service does not start playing by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the list display
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter exists only after refreshPlaylistAdapter has run, so it may
                        // still be null here.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }

                } else {
                    // Set our playlist as current for service to use
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Current track to play?
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent takes priority over autoPlayPending; both
                    // are cleared so reconnecting does not replay it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    // Only reached without an explicit track; plays index 0 once, then clears the
                    // flag.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Ensure icons showing current playlist mode
            updateShuffleIcon(getShuffleMode());
            // Icons are refreshed from stored preferences so they match the modes the service is
            // now using.
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy, so
        // callers rely on their own null and state checks.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it names the cache files to use, and on
     * disconnect it drops any pending load request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // setCurrentFile must precede preload so the service switches to its working file
            // before reading this screen's cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio475038_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending cache request cannot complete without the service, so it is discarded.
            pendingLoad = null;
        }
    };

    // Current time blinker
    private Blinker blinker = new Blinker(new Runnable() {
        // Each call flips the current-time label between visible and invisible, producing the
        // paused blink; stopTimeBlink restores it to visible.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Runnable to update progress
    private Runnable progressUpdater = new Runnable() {
        // Pulls the position from the service and reposts itself every 1000 ms only while the
        // service reports playing, so the loop ends on its own after pause or stop.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the position is unknown: the bar is set to -1, which a ProgressBar
                    // clamps to 0, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Keep updating
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view; refreshPlayerUi
                        // starts the loop again whenever playback resumes.
                        seekBar.postDelayed(progressUpdater, 1000); // 1000ms
                    }
                }
            }
        }
    };

    /**
     * Receives player broadcasts registered in onStart and updates the controls; it reacts only
     * while the service plays the same playlist this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored so this screen's controls
            // are not driven by it.
            if (!isPlayingCurrentPlaylist())
                return;

            // The STATE extra must be the name of a PlayerState constant; valueOf throws on null
            // or an unknown name.
            if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
                intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing :
                        // Show track title when preparing
                        if (audioService != null) {
                             // While preparing, the service's now-playing text is shown and the
                             // pause button is offered so the user can stop a slow start.
                             setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The time resets to 0:00 and any pause blink ends because a new track is
                        // starting.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped :
                        // After onStop nulls seekBar, it is looked up again so a stop still resets
                        // the bar.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear the track title unless it shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it shows something other than the
                            // no-track text, leaving that placeholder in place.
                            setTrackTitle("");
                        }
                        break;

                    case Playing :
                        // refreshPlayerUi resets the bar's maximum, both time labels and restarts
                        // progressUpdater for the new track.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused :
                        // Paused shows the play button and starts the time blink; Preparing,
                        // Stopped and Playing all end it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default :
                        break;
                }

                // Update tracks list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so per-track status indicators follow the
                // player.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, so a broadcast without it moves the bar to
                    // the start.
                    int seekPos = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string; while stopped, a
                // non-placeholder title already on screen causes the new text to be blanked
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't show the text while stopped if other status text is showing
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; a bare error broadcast leaves the
                // display unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: loaded and expanded results are taken from its
     * static slot, a failed load triggers an expansion, and errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For both loaded and expanded results, updateService is computed before playlist is
            // replaced, so isSameAs compares the service's list against the previous one.
            if ("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the service our playlist if it has none or the same one
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read from preferences first and written onto the new playlist, so
                // stored user choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the loaded playlist
                Playlist loadedPlaylist = Audio475038_PlaylistManager.getCurrentPlaylist();
                // A null slot means nothing usable was produced, and the current playlist is kept.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy playlist and sync with service
                    syncPlaylist(playlist);

                    // Update tracks adapter here
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // The service takes the new list only if it had none or the same one, so
                    // playback of another screen's playlist is left alone.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh title/progress display
                    refreshPlayerUi();

                    // Blink the current time while paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it instead
                expandPlaylist();

            } else if ("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Give the service our playlist if it has none or the same one
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameAs(playlist));

                // Same handoff as the loaded case, except that the list is not saved here, since
                // expandPlaylist asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the loaded playlist
                Playlist loadedPlaylist = Audio475038_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy playlist and sync with service
                    syncPlaylist(playlist);

                    // Update the adapter
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Guarded as in the loaded branch; the refresh animation stops whether or not
                    // a playlist arrived.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide refresh animation
                stopRefreshAnimation();

            } else if ("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws on anything
                // else.
                String statusName = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has a visible effect, stopping the refresh animation;
                    // saving and loading errors are passed over.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    boolean ok = true;

                    switch (status) {
                        case ERROR_EXPANDING :
                            // Hide refresh animation
                            stopRefreshAnimation();
                            ok = false;
                            break;

                        case ERROR_SAVING :
                        case ERROR_LOADING:
                            break;

                        default:
                            ok = false;
                            break;
                    }

                    if (!ok)
                        return;
                }
            }
        }
    }

    // Show confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk,
        DialogInterface.OnCancelListener onCancel) {
        // Both buttons report to onOk, which tells them apart by the button constant it receives;
        // back-out goes to onCancel.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onOk)
            .setNegativeButton(android.R.string.no, onOk).setOnCancelListener(onCancel).create().show();
    }

    // Use the toolbar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Set content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Does activity handle custom toolbar window colors
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Is this a detail activity?
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Activity description for use with analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475038_activity_title);
    }

    // Activity type for use with analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Can we reach a parent (or sibling) activity?
    @Override
    protected boolean isParentReachable() {
        // The helper decides whether a parent or sibling screen can be reached for the "material"
        // template.
        return activityHelper.isReachable(this, "material");
    }

    // Activity class names (declared in manifest) for ancestor activities
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Toolbar colors are known
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // Color background
        if (toolbarColor != -1) {
            // -1 means no color was supplied, leaving the controls bar background as it was.
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Style icons
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Activity methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get reference to broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar
        setToolbarTitle(R.string.Audio475038_activity_title);

        // Set up controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place; with NO_ID as the inflated id the
        // new view keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // If inflation yields nothing, the stub is hidden so no empty space remains.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is optional in the layout, so a missing view simply gets no listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in many methods, so the layout must
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get an index if we don't have one already.
        if (appColorIndex == -1) {
            // Computed only once per instance; -1 is the not-yet-chosen marker.
            appColorIndex = AppNameHelper.getDefaultIndex(this);
        }

        // Becomes true when the restored state had an open info dialog or a pending info item;
        // that forces a maximum age of 0 on the load request below.
        boolean gettingPlaylist = false;

        // Restore saved state
        if (savedInstanceState != null) {
            // Restored keys mirror those written in onSaveInstanceState; changing a key name in
            // one place requires the other to match.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingPlaylist = showingTrackInfo;
            // The saved key for this value is spelled exactly as in onSaveInstanceState and must
            // stay that way for restore to find it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title early avoids a blank title until the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation requested before recreation is restarted once the menu is
            // rebuilt.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a valid index is played once the service connects
            // or the adapter is set.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or create the playlist
        autoPlayPending = false;

        // Playlist loading already in progress?
        if (Audio475038_PlaylistManager.isLoadingOrExpanding(this)) {
            // Yes. Will be received later.
            if (savedInstanceState == null) {
                // Start with embedded playlist
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475038_track_types,
                    R.array.Audio475038_track_files);

                // Only on a fresh start; after recreation the restored needRefresh is kept.
                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, deferred through
            // refreshPending if the menu does not exist yet.
            if (Audio475038_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else { // not loading then

            // When no load is running, the resource arrays decide whether the playlist must come
            // from the manager or can be built on the spot.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio475038_track_types,
                R.array.Audio475038_track_files);

            if (playlistExpandable) {
                // Try to load playlist - will get broadcast when loaded...
                needRefresh = true;
                // Example: with no info dialog involved the age is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day; with one showing or pending, 0 is passed instead.
                long maxAge = ((showingTrackInfo) || (gettingPlaylist)) ? 0 : 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);

            } else {
                // No, just create a playlist...
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name, source and id as in expandPlaylist, so a built list and an expanded
                // one describe the same playlist.
                expander.name = "Audio475038/playlist_905366_532887_475038";
                expander = expander.withResources(this,
                    R.array.Audio475038_track_files,
                    R.array.Audio475038_track_titles,
                    R.array.Audio475038_track_descriptions,
                    R.array.Audio475038_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Using the class name as id gives every list produced by this screen one shared
                // identity.
                expander.id = getClass().getName();
                // The built list takes the stored shuffle and repeat modes before the adapter is
                // created.
                playlist = expander.build();

                // Only the direct-build path sets the adapter here; the load path waits for the
                // manager's broadcast.
                refreshPlaylistAdapter();
            }
        }

        // Audio streams volume now controlled by volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show main ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows the track information and dialog 3 is the indeterminate progress shown while
     * it loads; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2 : // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position; it is rebuilt only after removeDialog(2).
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_info_black_24dp)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo so it is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case 3 : // Track info progress
                // The dialog is indeterminate since the tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the running task and discards the pending item and this
                    // dialog, so a late result cannot show the info dialog.
                    public void onCancel(DialogInterface dialog) {
                        // Cancel loader if running
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default :
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog: for 2 it copies the trackInfo fields into the view, and for 3 it
     * starts the task that fetches them, so opening the progress dialog is what begins a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 :
                // Fields are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View v;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string so
                        // the heading is never blank.
                        String headingText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(headingText);
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows one pattern: heading, divider and text are shown
                    // together when the value is non-empty and all hidden otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling at once would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is 0 for a newly shown track and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3 :
                // Dialog being prepared - start track data task
                final AudioItem item = pendingItem;
                // A null item means there is nothing to fetch, handled in the else branch by
                // removing this dialog.
                if (item != null) {
                    // Live streams fetch server status from the stream URI; other items read
                    // metadata from an asset or a remote file.
                    if (item.type.isLiveStream()) {
                        // Live stream
                        if (isNewTrackHtml(item.uri)) {
                            // A URI equal to lastBadHtml skips the fetch and posts a title-only
                            // result instead.
                            pendingItem = item;
                            Audio475038_InfoLoadCallback liveListener = new Audio475038_InfoLoadCallback(this, item);
                            InfoLoadTask liveTask = new InfoLoadTask(liveListener);
                            metadataTask = liveTask;
                            liveTask.execute(new String[] { item.uri });

                        } else {
                            // Not a new track
                            handler.post(new Audio475038_TitleOnlyInfo(this, item));
                        }

                    } else {
                        // Asset and remote items share one callback, which receives the metadata.
                        pendingItem = item;
                        Audio475038_AudioInfoCallback listener = new Audio475038_AudioInfoCallback(this, item);

                        // Assets are opened as file descriptors; remote items are passed as URI
                        // strings.
                        if (item.isAsset()) {
                            // Audio asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/"  + uri;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch below handles either case.
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] { fd });

                            } catch (IOException e) {
                                // On a missing asset the task is dropped, and a posted call takes
                                // the progress dialog down and says the info could not be had.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio475038_InfoFailure(this));
                                }
                            }

                        } else {
                            // Streaming data from remote server
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            // Remote metadata is fetched by URI on the task's background thread.
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }

                } else {
                    // Removal is posted so it runs after the current show has finished rather than
                    // in the middle of it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Builds the options menu: share is pinned or removed by shareMenuVisible, and refresh is kept
     * only when needRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set share button icon
        if (shareMenuVisible) {
            // A missing share item is tolerated, leaving the menu as inflated.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            // Removing it keeps a hidden share action out of the overflow menu as well.
            menu.removeItem(R.id.share);
        }

        // Show refresh button?
        if (needRefresh) {
            // The item is remembered so start and stop of the refresh animation can reach it
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            // A request made before the menu existed is honoured now that the item is available.
            if (refreshPending) {
                startRefreshAnimation();
            }

        } else {
            // Clearing the reference makes later animation calls only set refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                // An unexpected mode falls through to OFF, so some radio item is always checked.
                default :
                case OFF :
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK :
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS :
                    id = R.id.repeat_mode_all;
                    break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true at once; unhandled ones, including the shuffle choices,
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only a toast is shown for this item.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so refreshPlaylistAdapter can scroll
            // back to it when the new list arrives.
            case R.id.refresh:
                // Save current list position
                savePlaybackState();

                // Expand the server playlist (may take a while)
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false here and the toast argument is null, so the change is silent and
            // the item is also offered to the superclass.
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single :
                // Repeat choices are ignored without a playlist and then fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Stop is sent as an intent with the service's own stop action rather than by calling
            // it directly.
            case R.id.stop :
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            // Share text priority: the prepared service's now-playing title plus a remote URI,
            // else the local current track's description, else the app name.
            case R.id.share :
                String text = "";

                // Append current/last track info
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not worth sharing and is skipped.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Only remote items have a URI worth sharing; a local file path would be
                    // meaningless to a recipient.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                             text += " ";
                        text += audioItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a prepared service the playlist's own current item supplies the
                    // text.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTrackDescription(audioItem);
                }

                // Use default if blank
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameHelper.getName(this, appColorIndex));

                // Send
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }

        // Acknowledge menu selection
        if (!handled) {
            // Returns true for any handled item or one the superclass accepts, false otherwise.
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }

        return false;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends a remote URI, and
     * wraps the whole in the listening_to string. Example: "Song", album "A", artist "", year
     * "1999" gives "Song (A, 1999)"; no album and no artist with year "1999" gives "Song (1999)";
     * an empty title uses the URI alone; nothing gives "".
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            // Append item track info, if present
            if (title != null && title.length() > 0) {
                text = title;
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses appear only when at least one detail exists, so a bare title stays
                // unadorned.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (!hasArtist) {
                        // With neither album nor artist, only the year is placed inside the
                        // parentheses.
                        if (hasYear) {
                            text += year;
                        }
                    } else {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }

                    text += ")";
                }

                // A remote URI follows the title after a single space.
                if (trackItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += trackItem.uri;
                }

            } else {
                // Title is missing, use track url, if present
                String uri = trackItem.uri;
                // Without a title the URI stands in, but only when it is non-empty.
                if (uri != null && uri.length() > 0) {
                     text = trackItem.uri;
                }
            }
        }

        // Wrapping happens only on non-empty text, so callers can test for "" and apply their own
        // fallback.
        text = text.length() == 0 ? "" : getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The item id carries the track index and the group id carries the action; groups 1 to 4 and 6
     * match onCreateItemContextMenu, and 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        // -1 means the menu entry was created without a track position, so the superclass handles
        // it.
        int trackIndex = item.getItemId();

        // Context menu not requested properly if this is the case
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Ringtone, notification and alarm share one flow: write-settings permission first, then
        // storage permission, then setAsRingtoneType.
        switch (item.getGroupId()) {
            // Without write-settings access the request is parked in the pending fields and
            // resumed in onActivityResult.
            case 1 : // Set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // Ensure permission then set it
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        // Request write settings first
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2 : // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Ensure permission then set it
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        // Request write settings first
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3 : // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // Ensure permission then set it
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        // Request write settings first
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            // The same description builder as the share menu is used, with the same app-name
            // fallback.
            case 4 : // Send
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildTrackDescription(audioItem);

                            // Use default if blank
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppNameHelper.getName(this, appColorIndex));

                            // Send
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        // Start share view
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            // Storing the item and showing dialog 3 is enough, since onPrepareDialog starts the
            // fetch for pendingItem.
            case 6 : // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Builds a play intent for the service, wraps it in a PendingIntent and gives it to
            // the cache, which fires it once the download finishes so playback starts from the
            // cached file.
            case 11 : // Play from Web context menu item
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                        // Set up play intent - used via pending service intent
                        final int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
                        // Player type 0 is the streaming player, as the other play intents in this
                        // class also pass.
                        intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0); // streaming
                        if (currentPlaylist != null)
                            intent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio475038_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.dev.app.talal.madah.extra.TITLE", title);
                        }

                        // The service also receives a PendingIntent to reload this screen's saved
                        // playlist file if it needs the list again.
                        Intent loadIntent = Audio475038_PlaylistManager.createLoadIntent(this, "Audio475038_playlist.json");
                        intent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // A null PendingIntent leaves nothing to hand to the cache, so an error
                        // toast is shown.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache is called directly; otherwise the cache service is
                            // started with the same data as extras.
                            if (cacheService != null) {
                                // Download to cache & play when done
                                cacheService.download(audioItem.uri, false, true, pendingIntent);

                            } else {
                                // Cache not present, start caching & play (intent built above) when ready
                                intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The break leads to the shared analytics calls after the switch, which
                        // then return true.
                        break;
                    }
                }
                return true;

            // Only cacheable, non-live items are queued; live streams have no finite file to
            // store.
            case 12 : // Cache for offline use
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            // Download to cache
                            cacheService.queueDownload(audioItem.uri);

                        } else {
                            // Cache not present, start caching
                            intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false); // just cache it
                            startService(intent);
                        }
                    }
                }
                return true;

            // Needs both a playlist and a bound cache; with no bound cache nothing is cancelled.
            case 13 : // Remove from cache
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Resume and play both go through playTrack, which hands our playlist to the service.
            case 14 : // Resume
            case 15 : // Play from Web
                playTrack(trackIndex);
                break;

            // Pause and stop act only when the service plays our playlist and this row is its
            // current track, so the menu cannot affect other playback.
            case 16 : // Pause
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17 : // Stop
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // For the current track the player seeks to 0 and the cached progress resets; for any
            // other track only the cached progress resets, if a cache is bound.
            case 18 : // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // Resetting the stored progress to 0 makes a later resume start from the
                        // beginning as well.
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // Update the UI
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // A bound cache deletes directly; otherwise a DELETE intent starts the cache service
            // to do it.
            case 19 : // Delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);

                        } else {
                            // Cache not present, delete and remove
                            intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default :
                 return super.onContextItemSelected(item);
        }

        // Only cases ending in break reach here; the rest return earlier.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Group ids here are the action codes decoded in onContextItemSelected and the item id is the
     * row position; invalid positions get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the row has an item to describe.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones only on devices with phone capability
            if (ringtoneMenuEnabled && isVoiceCapable()) {
                // Ringtone requires voice capability; notification and alarm sounds do not.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices come from rows without a position and are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Player buttons: play, pause and stop become service intents, while prev and next only move
     * the local selection when the service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                // The playlist is pushed again before play because the local list may have been
                // replaced since the last handoff.
                case R.id.play :
                    if (audioService != null) {
                        audioService.setPlaylist(playlist); // playlist may have changed
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Plays the playlist's current index, or 0 without a playlist.
                        intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0); // streaming

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause :
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop :
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Routes to the service only while it plays our playlist; otherwise the local
                // selection steps back and the list redraws without sound.
                case R.id.prev :
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Local advance is marked MANUAL, as a user-chosen step rather than an automatic
                // one.
                case R.id.next :
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                case R.id.indicator_shuffle :
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step.
                case R.id.indicator_repeat :
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch (mode) {
                        case OFF :
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK :
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default :
                            break;
                    }

                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses for the system write-settings
        // screen.
        if (requestCode == 50) {
            // Returned from the write settings screen
            if (canWriteSettings()) {
                // If access was granted, the parked group and track index resume at the
                // storage-permission step.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // A refusal drops the parked request so nothing fires later.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups, mapped to ringtone, notification and alarm
        // types; pendingRingtoneType supplies the track index.
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any result, granted or not, so a stale request cannot be replayed.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The task is cancelled before the activity goes away so its callbacks do not try to show
     * dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // Avoid errors after task completion or cancellation
        if (metadataTask != null) {
            // cancel(true) also interrupts the worker thread if it is blocked.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Service object not needed after activity done.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the list position on every pause lets the next adapter setup scroll back to it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked on restart, by the manager's stored status.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio475038_PlaylistManager.readStatus(this);
            // An EXPANDED status starts a fresh expansion and skips the load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A SAVED list is reloaded with a one-day maximum age, 86,400,000 ms.
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch was in progress, so after restore a
        // non-null value means one was.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // previous value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keys here must match those read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if not already
        if (!serviceBound && !serviceBinding) {
            // Binding is requested once; serviceBinding blocks a second request until onStop
            // clears it.
            serviceBinding = true;

            // The START action with player type 0 is what the service receives when this bind
            // creates it.
            Intent intent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0); // streaming
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Set up player broadcast receiver
        if (audioReceiver == null) {
            // Each receiver is registered only if null, and onStop nulls them after unregistering,
            // so start/stop cycles do not double-register.
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.talal.madah.Audio475038.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshing here shows current state before the service connects, falling back to the
        // no-track display if needed.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Everything started in onStart is undone here: save, task cancel, unbind, receiver
        // removal and view resets.
        super.onStop();

        // Playlist changed and not being saved?
        if (playlistExpandable && (!Audio475038_PlaylistManager.isSavingOrExpanding(this))) {
            // The playlist is saved unless the manager is already saving or expanding it, which
            // would overlap.
            savePlaylist();
        }

        // Finish tasks
        if (cacheSyncTask != null) {
            // A running cache pass is cancelled so it does not refresh a stopped screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Free the service
        if (serviceBound || serviceBinding) {
            // Unbinding only when bound or binding avoids an IllegalArgumentException from
            // unbindService on a connection that was never requested.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next refresh look the views up again.
        titleView = null;
        seekBar = null;

        // Remove refresh animation
        stopRefreshAnimation();
    }

    // Methods

    private void applyToolbarTheme(int textColor) {
        // Use toolbar theme color if none given
        if (textColor == -1) {

            // -1 means no color was given: the contrast color of the toolbar theme's palette
            // becomes the accent; if the theme attribute does not resolve, accentColor keeps its
            // earlier value.
            int toolbarThemeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this, toolbarThemeResourceId));

                // Accent tints active controls; iconColor below tints the shuffle and repeat
                // indicators in their inactive state.
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        // iconColor defaults to the accent and is replaced only if the toolbar theme resolves.
        iconColor = accentColor;

        // The theme's accent color, with accentColor as fallback, becomes the inactive indicator
        // tint.
        int toolbarThemeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            // Color for inactive mode indicators
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this, toolbarThemeResourceId), accentColor);
        }

        // Play-pause button(s)
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        // Current time
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        // Prev-next buttons
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Status indicators
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and this screen hold playlists that isSameAs reports as the
        // same; most UI updates are gated on this.
        if (audioService == null || playlist == null)
            return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }

    private boolean canWriteSettings() {
        boolean writeSettings = true;
        // Before Android M, writing system settings needed no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            writeSettings = Settings.System.canWrite(this);
        return writeSettings;
    }

    // Refresh - set up to start if needed right after onCreateOptionsMenu is invoked
    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * A missing telephony service is treated as voice capable; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void refreshPlayerUi() {
        // The bar is re-fetched each time because onStop nulls the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Connected to service?
        if (seekBar != null) {
            // Controls are live only while the service plays our playlist; otherwise everything
            // resets to the no-track state.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is applied when no title view is cached, no title was
                    // set, or only the placeholder is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String currentTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    // Duration -1 means unknown and the total label shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        currentTime = TimeFormatter.format(duration);
                    } else {
                        currentTime = "0:00";
                    }

                    setTotalTime(currentTime);

                    // Playing, so ensure progress updating
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000); // 1000ms

                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only when the service plays our playlist, yet the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            // Seek only if the service is playing our playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state follows the service's playing flag after the refresh.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The bar is disabled so the user cannot drag it with no track of ours loaded.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles a new or reloaded playlist with the service's copy: if they are the same list the
     * current track is carried over by index, item or URI, the player state is copied, and the
     * service gets the new list; an unrelated service list is left untouched.
     */
    private void syncPlaylist(Playlist playlist) {
        // Service not active?
        if ((audioService == null) || (playlist == null))
            return;

        // Get current service playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        // With no service playlist the new list is handed over directly without index matching.
        if (servicePlaylist != null) {
            Playlist.prepare();

            // Ensure we're in same list
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                // A different playlist is left alone so another screen's playback is not replaced.
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }

                // Use service playlist selected track, if there is one
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if it points at the item the service is
                // playing; otherwise that item is looked up in the new list.
                if ((trackIndex == -1)
                    || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                    // Otherwise use index of currently playing track in new playlist
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        // Example: item not found by identity (-1) but its URI at position 3 gives
                        // index 3; if both fail the index stays -1 and the current index is not
                        // changed.
                        trackIndex = playlist.indexOf(currentAudioItem);
                        if (trackIndex == -1) {
                            trackIndex = playlist.indexOfUri(currentAudioItem.uri);
                        }

                    } else {
                         trackIndex = -1;
                    }
                }

                // Only a valid index is applied, so -1 leaves the new list's own current index.
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }

            // Player state imported into importing playlist
            playlist.playerState = audioService.getPlayerState();
        }

        // Update service with our new (possibly expanded) playlist
        audioService.setPlaylist(playlist);
        // startIndex is reset to 0 on every handoff, as in the other handoffs in this class.
        audioService.startIndex = 0;
    }

    private void savePlaylist() {
        Intent intent = null;

        // The list travels through the manager's static slot and the filename as an extra; the
        // slot must be set before startService for the service to see this playlist.
        intent = new Intent("com.dev.app.talal.madah.Audio475038.PlaylistManager.action.SAVE", null, this,
            Audio475038_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475038_playlist.json");

        // Provide playlist via singleton
        Audio475038_PlaylistManager.setCurrentPlaylist(playlist);
        // Saving is asynchronous and the manager answers with a PLAYLIST_SAVED broadcast.
        startService(intent);
    }

    /**
     * Stores the first fully visible row and, if a playlist exists, its player state and current
     * track in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Store view list position and playback state
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, -1 is stored as 0 so the restore scroll is a valid
            // position.
            if (listIndex == -1)
                listIndex = 0;

            // getPreferences is the activity-private file, separate from the shared mode file
            // returned by getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new list, scrolls to the
     * saved row, then runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // Create new adapter after playlist changes
        boolean firstTime = recyclerView.getAdapter() == null;
        if (firstTime) {
            // The activity is passed for the context, track-click and context-menu listener roles.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475038));

        } else {
            // Set the new playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to remembered index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row defaults to 0 when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a list and a service; without them the pending request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        // See which track to auto-play
        if (autoPlayTrack >= 0) {
            // Auto-play starts only when the service is stopped or paused on another playlist, so
            // it never interrupts current playback of this one.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Either nothing playing or another playlist paused
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The explicit track is consumed even if it was not played, so it cannot fire later.
            autoPlayTrack = -1;

        } else {
            if (!autoPlayPending)
                return;

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Nothing playing or another playlist paused?
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                // Select the first track
                playTrack(0);
            }
        }

        // The flag is cleared on every path that reaches the end.
        autoPlayPending = false;
    }

    /**
     * Selects the track locally, hands our playlist to the service and sends a play intent; if not
     * yet bound it binds with the same intent, otherwise it refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Select this track in our loaded playlist
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter; without an adapter or a valid row nothing is played,
        // though the local index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        // Without an item or a service there is nothing to send, and the local selection change is
        // all that remains.
        if (audioItem == null || audioService == null)
            return;

        // Set our playlist as the service's source
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        // Play the selected track
        audioService.setAutoPlay(false);
        // The service's own play action and class are used so the intent matches what the bound
        // service accepts.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Forces the next title update to look up the title view again.
        titleView = null;

        // A play started before binding also binds, so the UI can attach once the service is up.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);

        } else {
            // Bound to service, refresh UI
            refreshPlayerUi();
        }
    }

    private void expandPlaylist() {
        // Starts the manager's expansion: a base list with name, source, modes and id but no
        // tracks goes through the static slot, and the resource array ids plus the filename go as
        // extras.
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475038.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio475038_PlaylistManager.class);
        // The base list mirrors the one built in onCreate, minus tracks, so the expanded result
        // keeps the same identity and modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio475038/playlist_905366_532887_475038";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist expansionPlaylist = expander.build();
        Audio475038_PlaylistManager.setCurrentPlaylist(expansionPlaylist);

        // The manager reads files, titles, descriptions and types from these four parallel arrays.
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio475038_track_files);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio475038_track_titles);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio475038_track_descriptions);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio475038_track_types);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475038_playlist.json");
        // Asking the manager to save after expanding is why the EXPANDED branch of the receiver
        // does not save.
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show refresh animation
        startRefreshAnimation();
    }

    private void requestPlaylistLoad(long maxSavedFileAgeInMillisecs) {
        // Asks the manager to load the saved file no older than the given age; its answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475038.PlaylistManager.action.LOAD",
            null, this, Audio475038_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475038_playlist.json");
        // The age is in milliseconds; onCreate passes one day or 0, onRestart one day.
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedFileAgeInMillisecs);
        startService(intent);
    }

    // Stop blinking and show the current time
    private void stopTimeBlink() {
        // Nothing happens until the time view has been looked up, since the blinker toggles that
        // same view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated before the view so the value survives even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The view is cached after the first lookup; onStop does not clear this one.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts as playing here only if its playlist is ours; otherwise the
        // play button is offered.
        if (isPlaying && !isPlayingCurrentPlaylist()) {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the menu group (1 ringtone, 2 notification, 3 alarm) in pendingRequestCode and the
     * track index in pendingRingtoneType. onActivityResult and onRequestPermissionsResult read the
     * two fields back in that order, so the two have to be kept
     * consistent.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingRingtoneType = trackIndex;

        // Accepting opens the system write-settings screen for this package with request code 50,
        // picked up in onActivityResult; declining or cancelling clears the parked request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE :
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: scheme with the app's package name points the settings
                            // screen at this app.
                            intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE :
                        default :
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Three paths: permission already held sets the sound at once; a needed rationale asks first
     * through a dialog; otherwise the system prompt is shown with the group as request code.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingRingtoneType = trackIndex;

        // The pending fields are set before the check so the asynchronous permission result can
        // find the request.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog passes pendingRequestCode as the request code, so
            // onRequestPermissionsResult can map it to the right type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // The activity is named explicitly because this runs
                                        // inside an anonymous listener.
                                        ActivityCompat.requestPermissions(Audio475038.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // The menu group 1, 2 or 3 is the request code, mapped back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }

        } else {
            // Permission granted, set desired ringtone
            int ringtoneType;

            // Groups 1, 2 and 3 become ringtone, notification and alarm; any other value sets
            // nothing but still clears the request.
            switch (requestType) {
                case 1 :
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneType(trackIndex, ringtoneType);
                    break;
                case 2 :
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneType(trackIndex, ringtoneType);
                    break;
                case 3 :
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneType(trackIndex, ringtoneType);
                    break;
            }

            // Cleared only on the immediate path; the asynchronous paths clear it in their own
            // callbacks.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks storage, item, live-stream and phone capability in turn, and only then starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        // Needs external storage
        String state = Environment.getExternalStorageState();
        // External storage must be mounted, since the sound file is stored there.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get selected item
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range index yields null and the could-not-get-item toast.
                audioItem = (playlist.isValidIndex(trackIndex)) ?  playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams are refused because no finite file exists to store.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone cannot use a ringtone, though notification and
                        // alarm sounds still proceed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {

                        // The folder is passed separately since asset URIs are stored relative to
                        // it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the repeat mode to service, playlist and icon, stores it in preferences and
     * optionally shows a toast; a null or empty toast is silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // A missing indicator view is tolerated.
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            // OFF uses the plain icon with the inactive color; ONE_TRACK and ALL_TRACKS use the
            // accent, ONE_TRACK with its own icon.
            switch (repeatMode) {
                default :
                case OFF :
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Choosing SHUFFLE reshuffles the local list at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service list is shuffled separately only when its tracks differ from ours; when it
        // holds the same tracks, or is our adopted instance, a second shuffle is skipped.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Example: service and activity share one instance, so hasSameTracks is true and that
            // list is shuffled only once, above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name for getShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // A missing indicator view is tolerated.
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            // SHUFFLE only recolors the current icon with the accent; SEQUENTIAL restores the
            // shuffle icon with the inactive color.
            switch (shuffleMode) {
                case SHUFFLE :
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                case SEQUENTIAL :
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Is this different from the last track data that failed?
    private boolean isNewTrackHtml(String html) {
        // Null counts as not new, so a stream without a URI never starts a fetch.
        return (html != null) && !(html.equals(lastBadHtml));
    }

    private boolean isCachedFilePresent(String path) {
        // True only with a bound cache, a non-empty path, and a file at the path the cache service
        // derives from it.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Fills the info fields for a live stream: the station title, plus the song title and a
     * listener/bitrate summary when a non-empty result arrived; artist, album and year are
     * cleared.
     */
    private void setTrackInfo(AudioItem audioItem, LoadResult result) {
        String shoutcastText;
        // The empty result is detected by comparing with LoadResult.empty() by reference, so only
        // that exact object counts as empty.
        if ((result != null) && (result != LoadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: title "Radio" and song "News" give "Radio", a blank line, then "News"; an
            // empty song title leaves just "Radio".
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                (audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()) : audioItem.title;
            // online as 0 selects the offline string; any other value selects online.
            shoutcastText = getString(result.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + lineSeparator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, result.bitrate);

        } else {
            // We have nothing, title may be blank!
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Live-stream info has no artist, album or year, so they are blanked and their rows
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * May be called by task callbacks; task state is cleared at once, and dialog work is posted to
     * the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // The progress dialog is removed before the info is filled and the info dialog shown,
            // so the two never overlap.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;

                    // Show it
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    // Drops the last info dialog, so the next one is built anew for the new track
    void releaseTrackInfoDialog() {
        removeDialog(2);
    }

    // The fetch is over: the info dialog takes the place of the progress one
    void clearTrackInfoTask() {
        metadataTask = null;
        pendingItem = null;
    }

    // A new track's info is shown from its top
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The named file is shared by shuffle and repeat modes, separate from the activity-private
     * file used for list positions.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL if none; the playlist, service or default
     * fallbacks run only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Load playlist mode from shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Null only when preferences were unavailable, since valueOf never returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode: the stored repeat mode, OFF by default, with fallbacks only
     * when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load repeat mode from shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =  Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns "audio_event", lowercased from the activity type.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    // Task to bring cache states in line with the playlist
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The activity whose playlist, cache and service the pass reads; it is read on the
         * background thread.
         */
        Audio475038 activity;

        /**
         * Walks the playlist comparing each cached item's flags with the real file and player
         * state, correcting them in the cache service, and reports whether anything changed so
         * onPostExecute can redraw.
         */
        protected Boolean doInBackground(Void... dummy) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Downloaded status counts only on Wi-Fi; off Wi-Fi every downloaded flag is
                // cleared.
                boolean downloadingAllowed = NetworkUtils.isWifi();
                boolean viewCacheEnabled = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    // Check for player-playlist match
                    boolean isMyPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used so no track
                    // matches.
                    AudioItem currentAudioItem = isMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int c = activity.playlist.size();
                    // The loop checks isCancelled each step so onStop's cancel ends it early.
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean trackMatch = audioItem.matches(currentAudioItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A downloaded flag without Wi-Fi or without the file on disk is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    if (!(downloadingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is confirmed if the file
                                    // exists on Wi-Fi, otherwise reset to NONE.
                                    if (downloadingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requeued while online, if cacheable and not
                                // live.
                                if (viewCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }

                                } else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) && (!isMyPlaylist || !trackMatch)) {
                                    // No longer the service's current item
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING on a track the service is no longer
                                    // playing is reset to STOPPED.
                                    needRefresh = true;
                                }
                            }

                            // Current track state
                            if (isMyPlaylist && trackMatch) {
                                CacheItem.CacheState state;
                                // The current track is marked STREAMING or PLAYING while the
                                // service plays it, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // Neither playing nor paused leaves the state as set above.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(url, state);
                                needRefresh = true;
                            }
                        }
                    }

                } else {
                    // Without a player only the downloaded flags and DOWNLOADED states are
                    // reconciled; play states are left unchanged.
                    int c = activity.playlist.size();
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A still-valid downloaded item needs no change and is skipped.
                                if (cacheItem.downloaded) {
                                    if (downloadingAllowed && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(url, false);

                                } else {
                                    // Items neither flagged nor in DOWNLOADED state are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (downloadingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a correction, so a refresh is requested.
                                needRefresh = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result goes to onPostExecute on the UI thread.
            return new Boolean(needRefresh);
        }

        /**
         * Redraws the list only when something changed, the task was not cancelled and the list
         * still exists.
         */
        protected void onPostExecute(Boolean needRefresh) {
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                // Refresh view (status icon)
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {
        }
    }
}
