/*
 * Runs one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView
 * and mirrors the bound AudioService in the play/pause buttons, seek bar and title. In onCreate
 * the playlist is either built directly from resource arrays or requested from
 * Audio475027_PlaylistManager. In that second case PlaylistManagerReceiver later installs the
 * result, through updateServicePlaylist and refreshPlaylistView. onStart binds the playback
 * service and registers three local broadcast receivers, and onStop undoes all of it and saves the
 * playlist. The fields playlist and audioService are shared by nearly every method.
 * pendingRequestCode and pendingRingtoneType carry a set-as-sound request across the settings
 * screen and the permission dialogs.
 */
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * The activity is its own track-click, item-context-menu and view-click listener, which is why
 * refreshPlaylistView passes this three times to the PlaylistAdapter and why onCreate registers
 * this on every control button.
 */
public class Audio475027 extends AndromoActivity implements
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener,
		View.OnClickListener {
	
    // Save activity state
	int stationId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last text passed to setTitleText, even when no title view was found. It is saved
     * in instance state and compared with the no_track string to decide whether the playback code
     * may overwrite the title.
     */
    private String statusText;

    // Content theming
    private int toolbarColor; // 0xAARRGGBB
    /**
     * A static helper shared by every instance; isParentReachable asks it whether the theme named
     * "material" is active.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;

    // Dialogs
    boolean showingTrackInfo;
    /**
     * The root of the audio_track_info layout, inflated once in onCreateDialog for dialog 2.
     * onPrepareDialog and onSaveInstanceState look up child views in it, so it stays null until
     * that dialog has first been created.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track-info ScrollView. onSaveInstanceState reads it live
     * from the dialog, onCreate restores it, and onPrepareDialog reapplies it. showTrackInfo
     * resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched while progress dialog 3 is showing. It is set
     * before showDialog(3) and cleared by showTrackInfo, by a cancel, or by onDestroy. It is saved
     * as a parcelable so that a recreated activity counts it as visible UI state.
     */
    AudioItem pendingItem;
    volatile String lastBadHtml;
    /**
     * Together with the fields below, these texts fill dialog 2. A null or empty value hides the
     * matching heading, divider line and text view instead of showing a blank row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The running info task, cancelled with interruption when the progress dialog is cancelled and
     * again in onDestroy.
     */
    TrackInfoTask pendingTask;

    // Ringtone
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The request code 1, 2 or 3 (ringtone, notification or alarm) of a set-as-sound request still
     * waiting on a permission; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen track, since
     * requestStoragePermissionForRingtone and requestWriteSettings store their index argument here
     * and setAsSound reads it back as an index.
     */
    private int pendingRingtoneType = -1;

    // Toasts
    private Toast toast = null;

    // Playlist-related fields
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingConfiguration;
    /**
     * True when the track resources must be expanded by the playlist manager service. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    // Action bar refresh menu
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved so
     * the spinner survives recreation.
     */
    private boolean refreshInProgress;
    /**
     * Controls whether the refresh item is kept in the options menu. It is only set when the
     * playlist comes from the manager service.
     */
    private boolean needRefreshAction;

    // Colors
    private int activeColor = 0xdfffffff;
    /**
     * applyToolbarColor overwrites both colours. activeColor tints the transport buttons and the
     * time texts; inactiveColor tints the shuffle and repeat indicators while their mode is off.
     */
    private int inactiveColor = 0xdfffffff;
    // Playback-related fields
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBindRequested stops onStart and playTrackAt from binding a second time while a bind
     * is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 if the service is idle.
     * onCreate clears it, and both places clear it again after use.
     */
    private boolean scrollToCurrentTrack;
    /**
     * The index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is used
     * once, by whichever of refreshPlaylistView or onServiceConnected first sees both a playlist
     * and a service, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * These four flags gate the context-menu entries and their handlers; every shown path leaves
     * them true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Toggled on each blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // View references
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheSyncTask cacheSyncTask;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. Dialog
     * changes started from task callbacks go through it.
     */
    private final Handler handler = new Handler();


    // Cache service
    private AudioCacheService cacheService;
    private CacheRequest cacheObserver;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioCacheService; the
            // cast fails otherwise. The current cache file and a preload file are set at once,
            // before any other use of the service.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio475027_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
    private boolean cacheBound;

    // Orientation changes
    private int displayRotation = -1;

    // Broadcast receivers and notifications
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The up navigation is offered only when the helper reports the "material" theme as active.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio475027_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters. The music controls and listeners are set up first, then the RecyclerView,
     * then saved state is restored, and only then is the playlist built or requested, because the
     * refresh flags restored here decide which path runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475027_activity_title);

        // With the inflated id set to NO_ID, the inflated root keeps the id given in its own
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView must exist in audio_main: unlike the buttons, it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Without a station id, the default station from AppNames is used; share texts fall back
        // to its name.
        if(stationId == -1) stationId = AppNameHelper.getDefaultIndex(this);
        
        // Set when restored state shows the track-info dialog or an info fetch in progress. A true
        // value makes the playlist load ignore cached copies, passing a maximum age of 0.
        boolean isVisible = false;

        // These keys must match the ones written in onSaveInstanceState. A key that is absent
        // restores as null, false or the given default.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isVisible = isVisible || showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isVisible = isVisible || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is restored through setTitleText so the title view shows it at once,
            // not only the field.
            statusText= savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the index of any track that should start playing immediately
        Intent intent = getIntent();
        if (intent != null) {
            // Any index below 0, including the -1 default, means no track should start
            // automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        scrollToCurrentTrack = false;

        // While the manager service is busy, the playlist will arrive by broadcast, so only the
        // flags are set. Otherwise the list is built here from resources, or a load is started
        // when expansion is needed.
        if (!Audio475027_PlaylistManager.isLoadingOrExpanding(this)) {

            // The track types and files arrays decide whether the playlist must go through the
            // manager service.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio475027_track_types, R.array.Audio475027_track_files);
            if (!playlistExpandable) {
                // The prefix and the playlist id, the class name, are the same ones expandPlaylist
                // uses, so a directly built list and an expanded list identify as the same
                // playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio475027/playlist_905366_532887_475027";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio475027_track_files, R.array.Audio475027_track_titles,
                        R.array.Audio475027_track_descriptions,
                        R.array.Audio475027_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle and repeat preferences are applied, so a fresh list starts in
                // the user's last modes.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // audioService is always null here because binding starts in onStart, so any
                // auto-play waits for onServiceConnected.
                refreshPlaylistView();
            } else {
                // Only manager-loaded playlists get a refresh action in the menu.
                needRefreshAction = true;
                // If no UI state to restore, allow a day-old copy. Otherwise, reload from local.
                startPlaylistManagerLoad(isVisible ? 0L : 86400000L);
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start takes both flags from the resources; a recreated activity
                // keeps the values it restored.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475027_track_types, R.array.Audio475027_track_files);
            }
            // Set the refresh icon
            if (Audio475027_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem does not exist yet, so this only sets refreshInProgress;
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
               (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Start with the theme's default toolbar colors
        applyToolbarColor(Color.WHITE);
    }

    /**
     * A white background counts as no colour, so the control bar keeps its current background. The
     * body colour is always passed on, and a white body makes applyToolbarColor fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int body) {
        if (background != Color.WHITE) {
            this.toolbarColor = background;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(body);
    }

    /**
     * Color.WHITE is a sentinel meaning no colour given; any other value becomes activeColor
     * directly. Example: applyToolbarColor(Color.WHITE) with a toolbar_theme attribute set takes
     * activeColor from that theme's foreground; without the attribute, activeColor keeps its
     * previous value.
     */
    private void applyToolbarColor(int body) {
        if (body == Color.WHITE) {
            // No color given, use the toolbar theme's foreground color
            int themeRes = ThemeUtils.resolveThemeRes(
                    this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar_theme, and the current
            // activeColor is left as it is.
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this, themeRes)); // foreground color
            }
        } else {
            this.activeColor = body;
        }
        // set inactive color to the foreground attribute, using active color as a base
        this.inactiveColor = this.activeColor; // fallback if we have no attributes
        // inactiveColor starts as a copy of activeColor and is replaced only when the theme can
        // derive a dimmed variant from it.
        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this, theme), this.activeColor);
        }

        // The play and pause icons, titles and times take activeColor. The shuffle and repeat
        // icons take inactiveColor until updateShuffleIndicator or updateRepeatIndicator re-tints
        // them for the current mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each case sets handled, and only unhandled items reach the base class. The method then
     * returns true unless the base class also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        switch (id) {
            // The repeat items need a playlist. Without one they count as unhandled and fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Both shuffle cases change the mode and still report unhandled, so the same item is
            // also passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                // Stopping is done by sending the service's own stop action as a start command,
                // addressed to the running service's class.
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The scroll position is saved first because expandPlaylist replaces the list, and
            // refreshPlaylistView scrolls back to the saved index.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // The share text comes from the live service when it is prepared, otherwise from the
            // playlist's current item. Example: now-playing text "Song" with a sharable URI "u"
            // gives listening_to("Song") + " u". A now-playing text equal to no_track is skipped,
            // leaving only the URI.
            case R.id.share:
            	handled = true;
            	String stationName = "";
            	if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        stationName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (stationName.length() > 0) {
                            stationName += " ";
                        }
                        stationName += currentTrack.uri;
                    }
                } else {
	                // buildTrackLabel already wraps its result in listening_to, so this path does
	                // not format it again.
	                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
	                    AudioItem currentTrack = playlist.getCurrentItem();
	                    stationName = buildTrackLabel(currentTrack);
	                }
                }
                // If neither path produced text, the share names the configured station instead.
                if(stationName.length() == 0) stationName = getString(R.string.listening_to, AppNameHelper.getName(this, stationId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
                intent.setType("text/plain"); 
                intent.putExtra(android.content.Intent.EXTRA_TEXT, stationName);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The share item is forced into the action bar with its own icon, or removed entirely. The
     * refresh item is kept only when needRefreshAction is set, and its reference is kept for the
     * spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // also display in action bar
        if (shareActionEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
    	    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        	}
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is started now that the item can be
            // animated.
            if (refreshInProgress){
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The check marks are set from the saved preferences each time the menu opens, so they follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Example: a stored SEQUENTIAL mode checks shuffle_mode_off; any other mode checks
                // shuffle_mode_on.
                int selectedItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedModeItem = shuffleModeMenu.findItem(selectedItem);
                if (selectedModeItem != null) selectedModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off item.
                int selectedItem = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedModeItem = repeatModeMenu.findItem(selectedItem);
                if (selectedModeItem != null) selectedModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 comes from requestWriteSettings. If the user came back without granting the
        // permission, the pending request is dropped; otherwise it continues to the
        // storage-permission step with the saved code and index.
        if (requestCode == 50) {
            // User returned from app settings
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            } else {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback for the WRITE_EXTERNAL_STORAGE permission request. The WRITE_SETTINGS
     * result arrives in onActivityResult instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the ones requestStoragePermissionForRingtone passes to
        // requestPermissions: 1 for ringtone, 2 for notification, 3 for alarm. pendingRingtoneType
        // supplies the track index. A denial, or an empty result from an interrupted request, does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, save the file to ringtone
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, save the file to notification sound
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, save the file to alarm sound
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Dialog 2 is the track-info sheet built around the inflated audio_track_info view. Dialog 3
     * is the indeterminate progress shown while details load. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            {
                View menuView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is kept so onPrepareDialog can fill it on each showing and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = menuView;
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_info_black_24dp)
                        .setView(menuView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing or cancelling clears the flag, so a later recreation
                                // does not reopen the sheet.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // The dialog is removed, not just dismissed, so the next showDialog(3)
                        // builds a fresh one and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2, the cached trackInfo fields fill the sheet, each optional field switching its
     * own heading, divider and text together. For dialog 3, the fetch for pendingItem starts here,
     * so every showing of the progress dialog starts one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView contents =(TextView)trackInfoView.findViewById(R.id.artist_text);
                // Example: trackInfoArtist "X" shows the artist heading, line and the text "X";
                // null or "" hides all three. Album, year, the trackInfoShoutcast field and
                // description follow the same pattern below.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contents != null) {
                        contents.setText(trackInfoArtist);
                        contents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contents != null) {
                        contents.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contents =(TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contents != null) {
                        contents.setText(trackInfoAlbum);
                        contents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contents != null) {
                        contents.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contents =(TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contents != null) {
                        contents.setText(trackInfoYear);
                        contents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contents != null) {
                        contents.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contents =(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contents != null) {
                        contents.setText(trackInfoShoutcast);
                        contents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contents != null) {
                        contents.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contents =(TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contents != null) {
                        contents.setText(trackInfoDescription);
                        contents.setVisibility(View.VISIBLE);
			            final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out; scrolling at once could clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
			            }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contents != null) {
                        contents.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query the stream URI with InfoLoadTask only when isNewBadHtml
                // accepts the URI. Otherwise the sheet opens straight away with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio475027_InfoLoadCallback listener = new Audio475027_InfoLoadCallback(this, item);
                        InfoLoadTask infoLoadTask = new InfoLoadTask(listener);
                        pendingTask = infoLoadTask;
                        infoLoadTask.execute(new String[]{item.uri});
                    } else {
                        handler.post(new Audio475027_TitleOnlyInfo(this, item));
                    }
                } else {
                    pendingItem = item;
                    Audio475027_AudioInfoCallback listener = new Audio475027_AudioInfoCallback(this, item);
                    // Assets are opened through the asset manager under the playlist folder.
                    // Example: folder "f" and uri "t.mp3" open "f/t.mp3"; a null or empty folder
                    // opens "t.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            String itemFilename = item.uri;
                            String fullName;
                            String dirName = playlist != null ? playlist.folder : null;
                            if (dirName == null || "".equals(dirName)) {
                                fullName = itemFilename;
                            } else {
                                fullName = dirName + "/" + itemFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and the
                            // progress dialog is closed with a toast saying no info could be had.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio475027_InfoFailure(this));
                            }
                        }
                    } else {
                        // Every other non-live item is read from its URI by StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to load, the progress dialog is removed in a posted runnable, after
                // the current prepare step has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The pending fields are cleared at once. All view work, such as closing dialog 3, composing
     * the texts and opening dialog 2, is posted to the main-thread handler, so a task callback may
     * call this from any thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result, or one that is the same object as LoadResult.empty(), means no
                    // stream metadata: the sheet shows only the item title and the status block is
                    // emptied.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A stream title is added after a blank line. Example: item title "A" and
                        // stream title "B" give "A", an empty line, then "B".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline, current listeners
                        // out of slots, peak, maximum and bitrate, each from a format string.
                        trackInfoShoutcast =
                            getString(result.online == 0
                                      ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always blanked here, so those rows are hidden,
                    // and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Drops the last info dialog, so the next one is built anew for the new track
    void releaseTrackInfoDialog() {
        removeDialog(2);
    }

    // The fetch is over: the info dialog takes the place of the progress one
    void showTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    // A new track's info is shown from its top
    void setTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml. Example: with
     * lastBadHtml "u", the URI "u" gives false and "v" gives true; a null URI always gives false.
     */
    private boolean isNewBadHtml(String uriString) {
        return ((uriString != null) && !uriString.equals(lastBadHtml));
    }

    /**
     * Every key written here is read back in onCreate under the same name. pendingItem is written
     * only when set, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live ScrollView only while the sheet is showing;
        // otherwise the previously saved value is not written again.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0){
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist position; onContextItemSelected decodes both. Nothing is
     * added for an invalid position or without a playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null
            && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; hasPhoneService counts a missing
            // TelephonyManager as present.
            if (ringtoneMenuEnabled && hasPhoneService()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index stored by onCreateItemContextMenu; -1 sends the item
        // to the base class. The group id picks the action.
        boolean result = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {

                case 1:

                    // Code 1 means ringtone. If the app may already write system settings, it goes
                    // straight to the storage-permission step; otherwise the user is first sent to
                    // the settings screen. Both paths store the code and index as pending state.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // The share text comes from buildTrackLabel, falling back to the station name. A
                // missing item or playlist produces an error toast instead of a chooser.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        int errorResId = 0;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String stationName = buildTrackLabel(selectedItem);
                                if(stationName.length() == 0) stationName = getString(R.string.listening_to, AppNameHelper.getName(this, stationId));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
                                shareIntent.setType("text/plain"); 
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stationName);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else if (errorResId > 0 ) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is parked in pendingItem before showDialog(3), because
                            // onPrepareDialog reads it from there to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download-then-play. A PLAY intent for this index, playlist id, manager prefix
                // and optional title is wrapped in a PendingIntent for the cache service to fire
                // after the download. It also carries a pending LOAD intent, so the player can
                // reload the saved playlist itself.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent itemIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this, AudioService.class);
                            itemIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", index);
                            itemIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                itemIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            itemIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio475027_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                itemIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", title);
                            }
                            Intent managerIntent = Audio475027_PlaylistManager.createLoadIntent(this, "Audio475027_playlist.json");
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the platform does not merge it with an earlier one that has an equal
                            // intent.
                            PendingIntent pendingPlaylistManagerIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
                            itemIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistManagerIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, itemIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download is requested by starting AudioCacheService with the
                                // DOWNLOAD action and the extras it expects.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay. Items that are not cacheable, or are live
                // streams, are ignored.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the item is silently
                // ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(index);
                    break;

                // Pause, and the stop below, apply only when the service is playing this playlist
                // and the index is its current track. Resume position and auto-resume are cleared
                // first so the track is not resumed later.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Restart from the beginning. The current track is sought to 0 in the player; any
                // other track only has its stored progress reset in the cache service. The rows
                // are redrawn when anything changed.
                case 18:
                	if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            needNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            needNotify = true;
                        }
                		if (needNotify) {
                			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                		    if (adapter != null) {
                		        adapter.notifyDataSetChanged();
                		    }
                        }
                	}
                    break;

                // Deletes the cached copy, through the bound cache service or else by starting it
                // with the DELETE action.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            if (result) {
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The title comes first, then any of artist, album and year in brackets, separated by ", ",
     * then a sharable URI. Example: title "T", artist "A", year "Y" and URI "u" give "T (A, Y) u".
     * Without a title, the URI alone is used. The result is wrapped in listening_to, unless it is
     * empty.
     */
    private String buildTrackLabel(AudioItem item) {
        final String trackInfoSeparator = ", ";
        final String trackInfoStart = " (";
        final String trackInfoEnd = ")";
        final String mediaSeparator = " ";
        String stationName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (!hasArtist && !hasAlbum && !hasYear) {
                    // Use track title
                    stationName = title;
                } else {
                    stationName = title + trackInfoStart;
                    if (hasArtist) {
                        stationName += artist;
                        if (hasAlbum) {
                            stationName += trackInfoSeparator + album;
                        }
                        if (hasYear) {
                            stationName += trackInfoSeparator + year;
                        }
                    } else {
                        if (hasAlbum) {
                            stationName += album;
                            if (hasYear) {
                                stationName += trackInfoSeparator + year;
                            }
                        } else {
                            if (hasYear) {
                                stationName += year;
                            }
                        }
                    }
                    stationName += trackInfoEnd;
                }
                if (item.isRemote()) {
                    if (stationName.length() > 0) {
                        stationName += mediaSeparator;
                    }
                    stationName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                stationName = item.uri;
            }
        }
        return stationName.length() == 0 ? "" : getString(R.string.listening_to, stationName);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony when a ringtone is wanted. Each failure shows its own toast; success hands the
     * item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony; notification and alarm sounds do not.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio475027.this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null TelephonyManager counts as having phone service, so only a device reporting
     * PHONE_TYPE_NONE is treated as lacking it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The shuffle and repeat preferences live in this named file, apart from the activity's own
     * getPreferences file, which stores the list position.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences(
                "com.dev.app.talal.madah.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The mode is read back by name, defaulting to SEQUENTIAL, so the later fallbacks apply only
     * when no preferences object is returned. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * The mode goes to the activity's playlist and to the service's playlist, then to the
     * indicator, the preferences and an optional toast. Passing a null message suppresses the
     * toast, which is what the menu handlers do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's copy unless it shares the order of our playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (userMessage != null) showToast(userMessage);
    }

    /**
     * This mirrors getShuffleMode, with OFF as the default and the same throw for an unknown
     * stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(
                            "REPEAT_MODE",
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
     * The service is told through its setter, while the activity's playlist field is written
     * directly. The mode is then persisted so later sessions and menus read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (userMessage != null) showToast(userMessage);
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws, so callers must
     * pass one of them.
     */
    private String getSoundTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * A single Toast is reused so repeated toggles replace the message on screen instead of
     * queuing. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static String getEventKey() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Builds a playlist shell with the shared prefix, id and saved modes and hands it to the
     * manager through its static setter before starting the EXPAND command. The resource ids tell
     * the service what to expand, and the result comes back as PLAYLIST_EXPANDED, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dev.app.talal.madah.Audio475027.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio475027_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio475027/playlist_905366_532887_475027";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio475027_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475027_track_files);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475027_track_titles);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475027_track_descriptions);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475027_track_types);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475027_playlist.json");
        intent.putExtra(
                "com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. A PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver expand from
     * resources instead.
     */
    private void startPlaylistManagerLoad(long maxAge) {
        Intent intent = new Intent(
                "com.dev.app.talal.madah.Audio475027.PlaylistManager.action.LOAD",
                null,
                this,
                Audio475027_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475027_playlist.json");
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dev.app.talal.madah.Audio475027.PlaylistManager.action.SAVE",
                null,
                this,
                Audio475027_PlaylistManager.class);
        intent.putExtra(
                "com.dev.app.talal.madah.PlaylistManager.extra.FILENAME","Audio475027_playlist.json");
        // The playlist is handed over through the static setter before the SAVE command is
        // started, so the service saves the current object.
        Audio475027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist, so rows and listeners
     * survive reloads. The list then scrolls to the index saved by saveListState, and any pending
     * auto-play is handled once a service is bound.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475027));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the appropriate item index
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrack 3, track 3 starts if the service is stopped, or is
            // paused on a different playlist; a paused track from this playlist is left alone.
            // Either way the request is then consumed.
            if (autoPlayTrack >= 0) {
                boolean isPending = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPending)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (scrollToCurrentTrack) {
                boolean isPending = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPending)) {
                    playTrackAt(0);
                }
            } else {
                // Without an auto-play or scroll request, scrollToCurrentTrack stays as it is.
                return;
            }
            scrollToCurrentTrack = false;
        }
    }

    /**
     * SHUFFLE only re-tints the button to activeColor and keeps its drawable; every other mode
     * restores the plain shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both repeat modes use activeColor and OFF uses
     * inactiveColor. In ALL_TRACKS the later SRC_IN filter replaces the primary-colour filter set
     * just before it.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // WRITE_SETTINGS needs no runtime grant before API 23
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        else return Settings.System.canWrite(this);
    }

    /**
     * The code and index are stored first because the permission dialogs and callbacks can only
     * read them back from these fields. If storage access is already granted, the sound is set at
     * once and the pending state is cleared.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int index) {

        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // we can save to ringtone, just save it
            switch(requestCode) {
                case 1:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first, and a positive answer requests the permission using the stored
            // pendingRequestCode. Otherwise the permission is requested directly; both routes end
            // in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // ask the user if we can write to their external storage
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio475027.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // don't ask, just cancel
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled without making an explicit choice
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // (no rationale)
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    // Sending the user to the system settings to allow writing settings
    private void requestWriteSettings(int requestCode, int index) {
        // The code and index are kept while the user visits the system screen that grants this
        // package the right to write settings. The return lands in onActivityResult under code 50.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // don't ask, just cancel
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled without making an explicit choice
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The click listener decides by the which argument, treating BUTTON_POSITIVE as consent and
     * anything else as refusal, while the cancel listener clears the pending request.
     */
    private void showPermissionDialog(String message,
                                        DialogInterface.OnClickListener listener,
                                        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the service has this playlist loaded, as judged by isSameAs, whether or not it is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Without a menu item, the request stays recorded in refreshInProgress. With one, the item is
     * handed to MenuItemCompat.expandActionView and the flag is cleared because nothing is left pending.
     */
    private void startRefreshAnimation() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a spinner requested earlier is not
     * started later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * When the service has this playlist loaded, the seek bar, times, title and buttons are synced
     * to it, and the one-second updater is scheduled if it is playing. Otherwise everything is
     * reset to idle: no_track title, 0:00 times, play button and redrawn rows.
     */
    private void refreshPlaybackUi() {
        // Find view for seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration =audioService.getDuration();
                    seekBar.setMax(duration);
                    // The now-playing text replaces the title only when no title view has been
                    // cached yet, no title is stored, or the title still shows no_track, so error
                    // or status text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    String positionText = null;
                    int time = audioService.getPosition();
                    // A position of -1 from the service means unknown and is shown as 0:00 with
                    // the bar at zero.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        positionText = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    positionText = null;
                    time = audioService.getDuration();
                    if (time != -1) {
                        positionText = TimeFormatter.format(time);
                    } else {
                        positionText = "0:00";
                    }
                    setTotalTimeText(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. Seeks reach the service only
                // while it plays this playlist, but the time text follows the user's drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Stops the blinking and leaves the current time visible
    private void startTitleBlink() {
        // This does nothing until currentTimeView has been looked up by setCurrentTimeText.
        if (blinkHandler != null) {
            if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view lookup is cached. statusText is updated even when no view exists, so saved state
     * still holds the latest title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A -1 position, meaning no fully visible row as in an empty list, is stored as 0. The player
     * state and current index are also written when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Save the index of the first visible item
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null ) {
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
     * The playlist cursor moves even without a service. Playback starts only when the adapter has
     * an item at that index and a service is bound; the index travels as TRACK_INDEX in the
     * service's own play action.
     */
    private void playTrackAt(int index) {

        // Notify playlist that the track changed
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Start the service to play the selected track
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null; // looked up again on the next update
            // If the connection is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(
                        intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility = isPlaying  && isPlayingThisPlaylist() ? View.VISIBLE : View.GONE;
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visibility == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visibility == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds with the START action unless a bind is active or pending, then registers the playback,
     * ringtone and playlist receivers on the local broadcast manager. onStop undoes each of these.
     * The final refresh shows idle controls until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind media player service
        if (!serviceBound && !serviceBindRequested) { // Start and bind service
            serviceBindRequested = true;
            Intent intent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // Connect local broadcast receivers for playback updates
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only when it came from the manager and no save is already running.
        if (playlistExpandable && !Audio475027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind media service
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after a restart, which also
        // stops seekBarUpdater, since it needs seekBar.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistView can restore it.
        saveListState();
        retainingConfiguration = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The transport buttons send service actions. Previous and next go to the service only while
     * it holds this playlist; otherwise they move the local cursor and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is asked for track 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
            startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String message = null;
            Playlist.ShuffleMode newMode = null;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, message);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * True only for a non-empty path whose file, resolved through the bound cache service, exists
     * on disk.
     */
    private boolean isCachedFileOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and the player
     * state, on a background thread. The activity field must be set before execute, since
     * doInBackground reads it unchecked. Cancellation is checked once per item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio475027 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;

            // Scan the playlist and bring the cache entries in line with the files and the player
            if (activity.playlist != null && activity.cacheService != null) {

                boolean wifiAvailable = NetworkUtils.isWifi();
                boolean networkAvailable = NetworkUtils.isOnline();
                if (activity.audioService != null) {

                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // the current-item checks compare against that empty item.
                    boolean thisPlaylistIsPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            thisPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                                String uriString = item.uri;
                                boolean isCurrentItem = item.matches(currentItem);
                                if(activity.cacheService.hasItem(uriString)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                    // A complete entry whose file is gone, or found without wifi,
                                    // is marked incomplete. A DOWNLOADED entry that
                                    // is not yet complete becomes complete if its file exists, or
                                    // reverts to NONE.
                                    if (cacheItem.downloaded) {
                                        if (!wifiAvailable ||
                                                !activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                            activity.cacheService.setDownloaded(uriString, false);
                                            dirty = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            if (wifiAvailable &&
                                                    activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                                activity.cacheService.setDownloaded(uriString, true);
                                            } else {
                                                activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                            }
                                            dirty = true;
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // On a network, queued downloads are queued again.
                                    // PLAYING or STREAMING marks on any item other than the one
                                    // the service is playing are reset to STOPPED.
                                    if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)) {
                                        if (!thisPlaylistIsPlaying || !isCurrentItem) {
                                            activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                                // The current item's state is then set from the live player:
                                // STREAMING or PLAYING while it plays, PAUSED while paused.
                                if (thisPlaylistIsPlaying && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                            dirty = true;
                                        } else {
                                            activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                            dirty = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                    }
                } else {
                    // no player, just scan the playlist and correct the cache
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                                String uriString = item.uri;
                                if(activity.cacheService.hasItem(uriString)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                    if (cacheItem.downloaded) {
                                        if (!wifiAvailable ||
                                                !activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                            activity.cacheService.setDownloaded(uriString, false);
                                            dirty = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            if (wifiAvailable
                                                    && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                                activity.cacheService.setDownloaded(uriString, true);
                                            } else {
                                                activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                            }
                                            dirty = true;
                                        }
                                    }
                                }
                            }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // The rows are redrawn only if some entry changed and the task was not cancelled.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens. If the service holds a different
        // playlist, by isSameAs, it is left untouched. The callers assign the new list to playlist
        // before calling, so isIdentical compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first by item and then by
                    // URI. Example: old index 4 with the item now at 6 makes 6 current; not found
                    // leaves the new list's index unchanged.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find by service's audio item
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                // Look by uri
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list before the list is handed
                // over, so rows show the right playing marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the saved modes, sync it into
     * the service and refresh the list and indicators. LOADED also saves it and restores blinking
     * when paused, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying = false;
            // wasPlaying is computed before playlist is replaced, so it compares the service's
            // list with the old playlist. A service without a playlist also counts as playing this
            // one.
            if ("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Check whether audio service is playing this playlist
                wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
               Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio475027_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode()); // Should be same mode
                    updateRepeatIndicator(getRepeatMode()); // Should be same mode
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // Start blinking if paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused){
                        // A paused player gets the blinking time display back after a reload.
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from resources, not disk
                expandPlaylist();
            } else if ("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether audio service is playing this playlist
                wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio475027_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateRepeatIndicator(getRepeatMode()); // Should be same mode
                    updateShuffleIndicator(getShuffleMode()); // Should be same mode
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.talal.madah.Audio475027.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check status for failures
                String statusText = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expansion error needs an action, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)){
            } else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Posted on the seek bar once a second while the service plays. It stops rescheduling when
     * playback stops or after onStop clears seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String progressText = null;
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    progressText = TimeFormatter.format(time);
                } else {
                    seekBar.setProgress(time);
                    progressText = "0:00";
                }
                setCurrentTimeText(progressText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connect, the service is stored, the UI refreshed and blinking resumed if paused. The
     * playlists are then reconciled: an empty service list is replaced by ours, and a matching one
     * is adopted so both sides share one object. Any pending auto-play or scroll request follows.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            //Update display
            refreshPlaybackUi();

            // Start blink
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused){
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // replace empty list with new list
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(oldPlaylist)) {
                    // Adopting the service's object keeps its current index and state, and the
                    // adapter is switched to it so the rows show them.
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Also update the list that may already be shown
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // Play a track requested by the launching intent
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollToCurrentTrack = false;
                } else if (scrollToCurrentTrack) {
                    playTrackAt(0);
                    scrollToCurrentTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; the Blinker decides the
     * timing.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Broadcasts are ignored unless the service holds this playlist. State changes update the
     * buttons, blinking, seek bar and title, then redraw the rows. Position, now-playing and error
     * broadcasts update the seek bar or title directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Return if not currently playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action)){
                String playerState = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
                intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);

                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // The pause button is already shown while preparing, so the user can stop
                        // the pending track.
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // The views may not have been set up yet
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop the title is blanked unless it already shows no_track, leaving
                        // the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra(
                            "com.dev.app.talal.madah.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A real text arriving while stopped
                // blanks the title instead, unless it already shows no_track.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState currentState = audioService.getPlayerState();
                        if (currentState == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                setTitleText(value);
            } else if ("com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title until the next title update.
                    String value = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
                    if (value != null) {
                        setTitleText(value);
                    }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
               (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // For manager-backed playlists, an earlier expansion is run again, and a saved copy is
        // reloaded if it is under a day old. Other statuses leave the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio475027_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistManagerLoad(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the references are dropped before the base class
        // finishes destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }
}
