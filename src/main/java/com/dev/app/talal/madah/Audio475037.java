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

import com.dev.app.talal.madah.AudioService.PlayerState;
import com.dev.app.talal.madah.Playlist.RepeatMode;
import com.dev.app.talal.madah.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and, because refreshPlaylistView passes
 * this three times to PlaylistAdapter, as the adapter's track click and item context menu
 * listener, so row taps end in onTrackClick and row menus in onCreateItemContextMenu and
 * onContextItemSelected.
 */
public class Audio475037 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener
{
    /**
     * Seeds the initial value of the five feature switches declared further down.
     */
    private static boolean enabledByDefault = true;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These three codes are stored in pendingRingtoneType, used as the runtime permission request
     * codes, and switched on again in onRequestPermissionsResult; setRingtoneWithPermission maps
     * each to a RingtoneManager type.
     */
    private static final int SET_RINGTONE_PERMISSION_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_CODE = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_CODE = 3;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept apart from the codes 1 to 3 so onActivityResult can recognise the return from the
     * system write-settings screen.
     */
    private static final int MODIFY_SETTINGS_REQUEST_CODE = 50;

    /**
     * -1 means unset; onCreate replaces it with AppNameHelper's default, and the share paths use
     * it to name the app.
     */
    int themeIndex = -1;

    /**
     * The action and track waiting on a permission grant; -1 in either means nothing is pending.
     * Each attempt, refusal or cancelled dialog resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private SharedPreferences getPreferences()
    {
        // Shuffle and repeat modes live in this named file, which is separate from the
        // per-activity store that Activity.getPreferences(int) returns; savePlaylistState and
        // refreshPlaylistView use that other store for the scroll index, so keep each key with its
        // own store.
        return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the scroll position, player state and current track index; called from onPause and
     * before a manual refresh. Does nothing until onCreate has created the layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                // With no row fully visible, as with an empty list, the position is NO_POSITION
                // (-1); saving 0 makes the later restore scroll to the top instead of passing -1
                // to scrollToPosition.
                listIndex = 0;
            }
            // The activity's own store, not the named file; refreshPlaylistView reads listIndex
            // back from this same store.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to write the current list to this screen's JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475037.PlaylistManager.action.SAVE", null, this,
                Audio475037_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475037_playlist.json");
        // The intent carries only the action and file name; the list itself travels through the
        // static setCurrentPlaylist slot, so it must be set before startService hands the request
        // over.
        Audio475037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON list; the answer comes back later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, on which PlaylistManagerReceiver adopts
     * the list or calls expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475037.PlaylistManager.action.LOAD", null, this,
                Audio475037_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475037_playlist.json");
        // onCreate passes 0 when track info must be restored and 86,400,000 (24 × 3600 × 1000 ms,
        // one day) otherwise; onRestart passes the one-day value.
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the list from the four resource arrays inside the manager service. A bare expander
     * result carrying name, source, modes and id is published as the current playlist first, then
     * the intent names the arrays and asks the manager to save once done. Completion arrives as
     * PLAYLIST_EXPANDED, failure as an ERROR broadcast with ERROR_EXPANDING; both stop the refresh
     * animation started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475037.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio475037_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio475037/playlist_905366_532887_475037";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // onCreate gives a directly built list the same class-name id, so both paths yield lists
        // with one id; keep the two in step.
        expander.id = getClass().getName();
        Audio475037_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475037_track_files);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475037_track_titles);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475037_track_descriptions);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475037_track_types);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475037_playlist.json");
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes the
     * controls and reconciles the playlists, and only then honours a pending autoplay, so the
     * service already holds a list when PLAY is sent.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // Resume blinking if the player is paused.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that isSameAs the local one is adopted; an empty or
                // absent one receives the local list; a different non-empty list is left playing
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object means later index, shuffle and repeat
                        // changes on playlist act on what the service plays, and the adapter is
                        // pointed at that same object.
                        playlist = servicePlaylist;
                        // The start index is reset to 0 and autoplay turned off on both branches
                        // that touch the service's list, as playTrack also does.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launch intent and wins over autoPlayPending; both
                // are cleared so the request plays once. refreshPlaylistView consumes the same
                // request if the list arrives while the service is already connected.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, not the service, so they show the last
            // choice even when the service holds other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy drops it.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected LinearLayoutManager layoutManager;
    /**
     * When set, track 0 plays once service and list are both available; each consumer clears it,
     * and onCreate sets it false.
     */
    private boolean autoPlayPending;

    /**
     * Null until playerConnection connects; set null again in onDestroy.
     */
    private AudioService audioService;

    /**
     * The list shown and controlled here; replaced whenever the manager publishes a loaded or
     * expanded list.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;

    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    /**
     * On connect, points the cache service at a shared cache file and preloads this screen's own
     * file; the download actions in onContextItemSelected call the service directly when it is
     * connected and fall back to intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio475037_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            // The loader is dropped along with the cache service.
            playlistLoader = null;
        }
    };

    private int toolbarColor;

    protected RecyclerView recyclerView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track arrays need the manager service to expand them; computed by
     * Playlist.isExpandable on a fresh start and restored after recreation. It decides whether the
     * list is loaded from file, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * A single reused Toast: showToast changes its text and shows it again, so quick toggles of
     * shuffle or repeat replace the message instead of queuing several.
     */
    private Toast toast = null;
    private void showToast(String msg)
    {
        // Null or empty messages show nothing; the options menu passes null to change modes
        // silently.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Control tints; applyToolbarTheme sets both during onCreate and again when
     * onToolbarSwatchReady delivers colours.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set before bindService, so a second onStart does not start another bind
     * while one is underway.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches seeded from enabledByDefault; the first three and shareEnabled gate context
     * menu entries and their handlers, shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = enabledByDefault;
    private boolean notificationEnabled = enabledByDefault;
    private boolean alarmEnabled = enabledByDefault;

    private boolean shareEnabled = enabledByDefault;
    private boolean shareMenuEnabled = enabledByDefault;

    /**
     * Exists only after onCreateOptionsMenu kept the refresh item; until then
     * startRefreshAnimation can only record its wish.
     */
    private MenuItem refreshMenuItem;
    /**
     * An animation asked for before the menu existed; onCreateOptionsMenu replays it, and it is
     * saved across recreation.
     */
    private boolean progressAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; set when the list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Contents of track info dialog 2, filled by showTrackInfo and the info callbacks, written to
     * the saved state and restored in onCreate so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Flipped on each blinker tick to alternate the elapsed-time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler for dialog work that the info callbacks and onPrepareDialog defer.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each time the blinker runs this, the elapsed time flips visibility; the receivers start it
     * on Paused, and stopBlinking stops it and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop: copies the service position into the seek bar and elapsed time, then reposts
     * itself after 1000 ms only while the service reports playing, so a pause or stop ends the
     * chain. refreshPlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar receives that value and the
                    // text reads 0:00.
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
                        seekBar.postDelayed(Audio475037.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private CacheRequest playlistLoader;
    /**
     * -1 means no track was asked to auto-play; onCreate reads it from the launch intent.
     */
    private int autoPlayTrack = -1;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Track whose info dialog 3 is fetching; non-null means a fetch is pending, and
     * onSaveInstanceState saves it so onCreate treats the info dialog as still wanted.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's URI by isDifferentFromLastHtml to choose between a fresh fetch
     * and a title-only result; volatile gives visibility across threads. Saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * This builds "Title (album, artist, year)" from whichever parts are non-empty, with the URI
     * appended for remote items. For example, title "A", artist "B" and year "C" give "A (B, C)".
     * Without a title, only the URI is used. The result is wrapped in the listening_to string,
     * unless it is empty, as it is when the item is null.
     */
    private String getListeningText(AudioItem audioItem)
    {
        // Starts empty, so a null item, or one with neither title nor URI, returns an empty
        // string.
        String listeningTo = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean albumTextAvailable = albumText != null && albumText.length() > 0;
                boolean artistTextAvailable = artistText != null && artistText.length() > 0;
                boolean yearTextAvailable = yearText != null && yearText.length() > 0;
                String info = trackTitle;
                // The bracket appears only when at least one of album, artist or year is
                // non-empty; with none, info stays the bare title.
                if (albumTextAvailable || artistTextAvailable || yearTextAvailable)
                {
                    info = trackTitle + " (";
                    // Album leads when present, then artist and year, joined by ", ". For title
                    // "A", album "X" and year "Y" without artist, info becomes "A (X, Y)".
                    if (albumTextAvailable)
                    {
                        info += albumText;
                        if (artistTextAvailable)
                        {
                            info += ", " + artistText;
                        }
                        if (yearTextAvailable)
                        {
                            info += ", " + yearText;
                        }
                    }
                    else if (artistTextAvailable)
                    {
                        info += artistText;
                        if (yearTextAvailable)
                        {
                            info += ", " + yearText;
                        }
                    }
                    else if (yearTextAvailable)
                    {
                        info += yearText;
                    }
                    info += ")";
                }
                // Remote items also carry their URI after a space; info is never empty here
                // because the title is non-empty, so the space is always added.
                if (audioItem.isRemote())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
                listeningTo = info;
            }
            else
            {
                // Without a title only the URI is used, with no bracket and no remote check.
                String path = audioItem.uri;
                if (path != null && path.length() > 0)
                {
                    listeningTo = audioItem.uri;
                }
            }
        }
        // Empty stays empty rather than being wrapped, so the share paths can detect it and fall
        // back to the app name.
        return listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
    }

    /**
     * The position is the track index, and it becomes the item id of each entry. The group id
     * selects the action: 6 is info, 1 is ringtone, 2 is notification, 3 is alarm and 4 is share.
     * onContextItemSelected switches on these same numbers.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menuInstance, int position)
    {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menuInstance.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; the sound and share entries
                // below do not depend on it.
                menuInstance.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menuInstance.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; hasTelephony reports false for
            // PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony())
            {
                menuInstance.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menuInstance.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menuInstance.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menuInstance.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other value throws
     * IllegalArgumentException, and setAsRingtone is handed only the three types mapped here.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Dispatches context menu picks: the item id carries the track index and the group id the
     * action. Every listed group returns true even when its guard fails, so the pick counts as
     * handled; id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // gettingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Two gates in turn: first the system write-settings right, then storage
                    // permission inside setRingtoneWithPermission. Without the first, the request
                    // is parked in the pending fields and resumed from onActivityResult.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(SET_RINGTONE_PERMISSION_CODE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_CODE, trackIndex);
                    }
                }
            }
            break;
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_CODE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_CODE, trackIndex);
                    }
                }
            }
            break;
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(SET_ALARM_SOUND_PERMISSION_CODE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_CODE, trackIndex);
                    }
                }
            }
            break;
            case 4:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    String listeningTo = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            listeningTo = getListeningText(audioItem);
                            // An item with neither title nor URI gives empty text; the share then
                            // names the app instead.
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, AppNameHelper.getName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                    }
                }
            }
            break;
            // Download and then play: the download carries a PendingIntent for a PLAY request on
            // this track, handed to the cache service with the URI. Only cacheable, non-live items
            // qualify.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, since PendingIntents whose intents differ only in extras are
                        // otherwise treated as the same.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio475037_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", itemTitle);
                        }
                        // The play request also carries a PendingIntent wrapping the manager's
                        // load intent for this screen's saved file, next to the playlist id and
                        // the manager's action prefix.
                        Intent loadIntent = Audio475037_PlaylistManager.createLoadIntent(this, "Audio475037_playlist.json");
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // With the cache service connected it is called directly; otherwise a
                            // DOWNLOAD intent with the same URI, autoplay flag and PendingIntent
                            // starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Queues a download without autoplay; the intent fallback sets AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
            }
            break;
            // Cancelling needs the connected cache service; there is no intent fallback here.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Both groups play the track and touch the analytics helpers, as onTrackClick does.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause acts only when the service plays this list and the chosen row is its current
            // track; other rows are ignored.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            // Stop follows the same rule as pause: this list, current track only.
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            // Rewinds a track. On the current track of the active list the player seeks to 0 and
            // its cached progress is reset; on any other track only the cached progress is reset,
            // which needs the cache service. The list is redrawn only when something changed.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playlistChanged = false;
                    boolean playing = false;
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(trackIndex))
                        {
                            playing = true;
                            playlistChanged = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                        }
                    }
                    if (!playing)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            playlistChanged = true;
                        }
                    }
                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not connected.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Below API 23 the write-settings right is granted at install, so it reports true; from API 23
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Yes and No share one listener that switches on the button; dismissing with back or a touch
     * outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First permission gate for setting a sound. The action and track are parked before the dialog
     * so onActivityResult can resume them; No or cancel clears them, Yes opens the system
     * write-settings screen for this package, whose return arrives with
     * MODIFY_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
                        startActivityForResult(intent, MODIFY_SETTINGS_REQUEST_CODE);
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second gate, storage permission. When granted, it maps the code to a RingtoneManager type,
     * calls setAsRingtone and clears the pending pair. When missing, it requests the permission
     * with the code as request code and returns with the pair still set, because
     * onRequestPermissionsResult needs pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale is due, an explanation dialog comes first; Yes
            // requests the permission with pendingRingtoneType, which equals type here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio475037.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        switch (type)
        {
            case SET_RINGTONE_PERMISSION_CODE:
            {
                int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(index, ringtoneType);
            }
            break;
            case SET_NOTIFICATION_SOUND_PERMISSION_CODE:
            {
                int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(index, ringtoneType);
            }
            break;
            case SET_ALARM_SOUND_PERMISSION_CODE:
            {
                int ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsRingtone(index, ringtoneType);
            }
            break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Without a TelephonyManager it assumes a phone; with one, PHONE_TYPE_NONE means no radio.
     * Used to hide the ringtone entry and to refuse ringtones in setAsRingtone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = true;
            }
        }
        else
        {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Validates before handing off to SetRingtoneService: external storage must be mounted, the
     * index valid, the item not a live stream, and a ringtone also needs telephony. Each failure
     * shows a toast and returns. The service receives the item, the playlist's asset folder and
     * the type; its result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
            {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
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

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are dropped.
     */
    @Override
    public void onTrackClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current on the local list, then, if the adapter yields an item and the
     * service exists, hands the list to the service and sends PLAY with the index. Nothing is sent
     * before the service has connected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection is gone while a service reference remains, it is bound again with
            // the play intent and the UI refresh is left to onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Storage permission result for one of the three sound requests. A grant continues with the
     * parked track index; a refusal or an empty result, as from an interrupted request, does
     * nothing. The pending pair is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingTrackIndex, ringtoneType);
                }
            }
            break;
            case SET_NOTIFICATION_SOUND_PERMISSION_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingTrackIndex, ringtoneType);
                }
            }
            break;
            case SET_ALARM_SOUND_PERMISSION_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingTrackIndex, ringtoneType);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen. The result code is not consulted; canWriteSettings is
     * asked again, and if the right is now held and a request is parked it goes on to the storage
     * check. Otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MODIFY_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475037_activity_title);

        // Initialize music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout root's own id instead of giving it the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control reports to onClick, which switches on the view id.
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
        ImageButton playPrev = (ImageButton) findViewById(R.id.prev);
        if (playPrev != null)
        {
            playPrev.setOnClickListener(this);
        }
        ImageButton playNext = (ImageButton) findViewById(R.id.next);
        if (playNext != null)
        {
            playNext.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo = false;
        // -1 marks the theme index as not yet chosen.
        if (themeIndex == -1)
        {
            themeIndex = AppNameHelper.getDefaultIndex(this);
        }
        // Restoring after recreation: track info state, status text, animation and refresh flags
        // come back from the bundle.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A saved pending item means the info fetch was interrupted, so the screen counts as
            // showing track info.
            if (gettingTrackItem != null)
            {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // Request from the launching intent to start one track; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, as after a rotation, no second request
        // is sent; the running one broadcasts to the receiver registered in onStart.
        boolean isInfoLoadedOrLoading = Audio475037_PlaylistManager.isLoadingOrExpanding(this);
        if (!isInfoLoadedOrLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475037_track_types,
                    R.array.Audio475037_track_files);
            // An expandable list is loaded from the saved file first: with track info to restore
            // the max age is 0, otherwise 24 × 3600 × 1000 = 86,400,000 ms, one day.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                if (isShowingTrackInfo || showingTrackInfo)
                {
                    loadPlaylist(0);
                }
                else
                {
                    loadPlaylist(24 * 3600 * 1000);
                }
            }
            else
            {
                // A list that needs no expanding is built right here from the four resource
                // arrays, with the same name, source, modes and id that expandPlaylist uses, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio475037/playlist_905366_532887_475037";
                Playlist.PlaylistExpander expanded = expander.withResources(this, R.array.Audio475037_track_files,
                        R.array.Audio475037_track_titles, R.array.Audio475037_track_descriptions,
                        R.array.Audio475037_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.id = getClass().getName();
                playlist = expanded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only on a fresh start are playlistExpandable and needRefreshAction computed here;
            // after recreation the bundle has already restored them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio475037_track_types,
                        R.array.Audio475037_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the refresh animation going for an expansion still under way.
            if (Audio475037_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive the text colour from the toolbar theme palette.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio475037_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the two managed dialogs: 2 shows track details through trackInfoView, 3 is an
     * indeterminate progress dialog shown while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        // OK or cancel clears showingTrackInfo, so the dialog is not brought back
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and clears the pending item; removeDialog discards the
                // instance so the next showDialog(3) creates it anew. Nothing is cleared when no
                // task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including the re-show after recreation. For 2 it
     * fills the fields; for 3 it starts the info fetch for gettingTrackItem, so each showing of
     * the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        String trackTitle = trackInfoTitle;
                        // A missing or empty title is replaced by the track_has_no_title text.
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                        }
                        else
                        {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        if (titleText != null)
                        {
                            titleText.setText(trackTitle);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream status and description each have a heading,
                        // a line and a text; all three are shown only for a non-empty value and
                        // set to GONE otherwise, so the dialog leaves no blank rows.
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
                        TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));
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
                                    // The saved scroll offset is deferred with post so it runs
                                    // after the new description text has been laid out.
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
            }
            break;
            case 3:
            {
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null)
                {
                    // Live streams: a URI different from lastBadHtml starts an InfoLoadTask for
                    // stream metadata; the same URI, or a null one, skips the network and posts a
                    // title-only result.
                    if (trackItem.type.isLiveStream())
                    {
                        if (isDifferentFromLastHtml(trackItem.uri))
                        {
                            gettingTrackItem = trackItem;
                            Audio475037_InfoLoadCallback streamListener = new Audio475037_InfoLoadCallback(this, trackItem);
                            InfoLoadTask infoLoadTask = new InfoLoadTask(streamListener);
                            currentTask = infoLoadTask;
                            infoLoadTask.execute(new String[]{trackItem.uri});
                        }
                        else
                        {
                            handler.post(new Audio475037_TitleOnlyInfo(this, trackItem));
                        }
                    }
                    else
                    {
                        // Files: asset items are opened from the app's assets and read by
                        // AssetInfoTask, other items are read by URI with StreamInfoTask; both
                        // report to Audio475037_AudioInfoCallback.
                        gettingTrackItem = trackItem;
                        Audio475037_AudioInfoCallback infoListener = new Audio475037_AudioInfoCallback(this, trackItem);
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            currentTask = assetTask;
                            try
                            {
                                String uri = trackItem.uri;
                                // The asset path is the playlist folder plus the URI: folder
                                // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                                // folder leaves the URI alone.
                                String folderName = playlist != null ? playlist.folder : null;
                                String audioFilePath = uri;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    audioFilePath = folderName + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFilePath)});
                            }
                            catch (IOException ex)
                            {
                                // A missing asset clears the fetch state and posts
                                // Audio475037_InfoFailure to the handler.
                                ex.printStackTrace();
                                currentTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio475037_InfoFailure(this));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Cancels a running info task so its result is not delivered to a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Completion path for stream info: clears the fetch state at once, then on the main handler
     * removes the progress dialog, builds title and stream status text and shows dialog 2. A null
     * result or the LoadResult.empty() sentinel gives only the track title.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadResult result)
    {
        currentTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    if (result != null)
                    {
                        // LoadResult.empty() is compared by reference, so only that exact sentinel
                        // skips the stream metadata.
                        if (result == LoadResult.empty())
                        {
                            trackInfoTitle = trackItem.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            // A non-empty song title is appended after a blank line: station
                            // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
                            trackInfoTitle = result.getSongTitle().length() > 0 ? trackItem.title + separator + separator + result.getSongTitle() : trackItem.title;
                            // Five lines: online or offline, current and unique listeners, peak,
                            // maximum and bitrate, joined with the platform line separator.
                            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + separator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                        }
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are cleared and
                    // hidden; the description comes from the track itself and the dialog opens at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    // The fetch is over: no task runs and no item waits for its info
    void resetTrackInfoState()
    {
        currentTask = null;
        gettingTrackItem = null;
    }

    // A new track's info is shown from its top
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // Drops the last info dialog, so the next one is built anew for the new track
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI returns false and so
     * takes the title-only path.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        boolean notSameAsLast = false;
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                notSameAsLast = true;
            }
        }
        return notSameAsLast;
    }

    /**
     * Background reconciliation of cache records with the list and with what the service plays.
     * The activity field must be set before execute; doInBackground reads the activity's fields
     * and returns whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio475037 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // wifiConnected gates the file existence check below; autoDownload gates
                // re-queueing.
                boolean wifiConnected = NetworkUtils.isWifi();
                boolean autoDownload = NetworkUtils.isOnline();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing with AudioItem.empty() means
                    // no row counts as current.
                    AudioItem currentAudioItem = (!isCurrentPlaylist) ? AudioItem.empty() : activity.audioService.getCurrentItem();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded keeps the mark only when, on Wi-Fi,
                                // its cache file still exists; otherwise the mark is cleared. A
                                // record in DOWNLOADED state without the mark gets it when the
                                // file is found, or falls back to NONE.
                                if (cacheItem.downloaded)
                                {
                                    boolean found = false;
                                    if (wifiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists())
                                        {
                                            found = true;
                                        }
                                    }
                                    if (!found)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = false;
                                    if (wifiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists())
                                        {
                                            found = true;
                                        }
                                    }
                                    if (found)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the download queue again while
                                // online, if cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentAudioItem)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING from the service, or
                            // PAUSED, whether or not it had a cache record.
                            if (isCurrentPlaylist && isCurrentAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState st = (isStreaming) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri, st);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    CacheItem.CacheState st = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri, st);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only download marks are checked; a found file, or a
                    // record in any other state, skips the changed flag through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean found = false;
                                    if (wifiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists())
                                        {
                                            found = true;
                                        }
                                    }
                                    if (!found)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = false;
                                    if (wifiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists())
                                        {
                                            found = true;
                                        }
                                    }
                                    if (found)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Skips the redraw when cancelled or when nothing changed.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Attaches the adapter once, with this activity as its three listeners, and afterwards swaps
     * in the new list. It then scrolls to the index saved by savePlaylistState and honours a
     * pending autoplay if the service is connected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio475037));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceOnLocalPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean servicePaused = audioService.isPaused();
                // Autoplay starts only when the service is stopped or paused on a different list,
                // so it never breaks into this list's playback; the request is cleared either way.
                // Example: service paused on this list and autoPlayTrack 2 gives no play, and
                // autoPlayTrack becomes -1.
                if (serviceStopped ||
                        (servicePaused && !serviceOnLocalPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean serviceOnLocalPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean servicePaused = audioService.isPaused();
                if (serviceStopped ||
                        (servicePaused && !serviceOnLocalPlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * With the menu item present its action view is expanded; before the menu exists the wish is
     * stored in progressAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimating = false;
        }
        else
        {
            progressAnimating = true;
        }
    }

    /**
     * Clears the stored wish too, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service list equals the loaded one, no index search is needed. Otherwise
                // the service list must be the same playlist by isSameAs, or the service is left
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(loaded))
                    {
                        return;
                    }
                    // The service's current index is kept if its item still matches what the
                    // service plays; else the playing item is searched in the loaded list by item,
                    // then by URI. Example: service playing "b.mp3" at index 3 while the loaded
                    // list holds it at 5 gives index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            currentIndex = loaded.indexOf(currentAudioItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = loaded.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex))
                    {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state so the loaded list describes the same
                // playback.
                loaded.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no list at all, which then simply receives the
            // loaded one.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * screen's list; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
                intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws on anything
                // else, null included.
                PlayerState state = PlayerState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the pause button and resets elapsed time; Stopped resets the
                    // bar and buttons and blanks the title unless it already reads no_track;
                    // Playing refreshes the whole player UI, which restarts the progress loop;
                    // Paused starts the blinker.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(
                                R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Each state change redraws the list so the rows reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Sets bar and elapsed time from the SEEK_POSITION extra, 0 when absent.
                    int position = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title shows something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles manager results. Loaded and expanded lists replace the local one, take the stored
     * shuffle and repeat modes, are reconciled with the service and shown; a missing saved list
     * triggers an expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before playlist is replaced: the service counts as carrying this
                // screen's list if it has none or has the old local one.
                boolean playlistIsOnService = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        playlistIsOnService = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio475037_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Stored modes override whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted list is written back through the manager.
                    savePlaylist();
                    if (playlistIsOnService)
                    {
                        // A service that was on the old list now gets the new object directly.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // Resume blinking if the player is paused.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistIsOnService = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        playlistIsOnService = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio475037_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsOnService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even if no list was published.
                stopRefreshAnimation();
            }
            else if ("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll position before the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Coming back after onStop, an expandable list is refreshed by the manager's recorded status:
     * EXPANDED runs a new expansion, SAVED reloads the file with a one-day age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio475037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 3600 * 1000);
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

    /**
     * Marks the instance as kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves fetch and dialog state for onCreate. The scroll offset is read from the live dialog
     * only while it is showing; otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService unless a binding exists or is underway, and
     * registers the three local receivers; the null checks avoid double registration, and onStop
     * unregisters and nulls them. refreshPlayerUi shows the idle state until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playerServiceIntent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this,
                    AudioService.class);
            playerServiceIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
            bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.talal.madah.Audio475037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels cache sync, unbinds, unregisters the
     * receivers and drops cached views so later lookups find the current ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skipped while the manager is saving or expanding; expandPlaylist already asks it to
            // save after expanding.
            if (!(Audio475037_PlaylistManager.isSavingOrExpanding(this)))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding is undone whether it is established or still in progress.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private static final String ACTION_MANAGE_WRITE_SETTINGS =
            Settings.ACTION_MANAGE_WRITE_SETTINGS;

    /**
     * Play sends the list's current index, or 0 without a list. Prev and next go to the service
     * when it plays this list; otherwise they move the local index and redraw so the highlighted
     * row moves. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service is handed the local list before PLAY, so it plays this list
                        // even if it held another.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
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
                    break;
                case R.id.next:
                    if (isPlaylistPlaying())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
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
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and the service's list, shuffling the local one when
     * turning on; the service's list is shuffled only when hasSameTracks says it differs from the
     * local one, or when no local list exists. The mode is stored as PLAYLIST_MODE by enum name,
     * then the toast shows.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                boolean shouldShuffle = (playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true;
                if (shouldShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets repeat on the service, then the local list, updates the icon and stores the enum name
     * as REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Stored value first, OFF when none is stored; valueOf throws if the stored name is not a
     * RepeatMode constant. The list, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getPreferences();
        RepeatMode repeatMode = null;
        if (settings != null)
        {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getPreferences();
        ShuffleMode shuffleMode = null;
        if (settings != null)
        {
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffle on tints the current drawable with primaryColor; off also resets the drawable before
     * tinting with secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL:
                default:
                {
                    indicatorButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * One track uses the repeat-one drawable and all tracks the plain repeat drawable, both ending
     * tinted primaryColor; off uses the plain drawable tinted secondaryColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF:
                default:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons see the latest text; the view is looked up lazily and cached until onStop or
     * playTrack drops it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up once and cached; stopBlinking and the blinker use the same cached view.
     */
    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * True when the service's list isSameAs the local one, whatever the player state, so paused
     * and stopped count too.
     */
    private boolean isPlaylistPlaying()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Pause is visible only when playing is true and the service plays this list; in every other
     * case play is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaylistPlaying = (playing) && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaylistPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaylistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up, since the blinker only toggles
     * that view.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the controls from the service. With the service on this list: enable the bar and,
     * if prepared, set its range from the duration, fill a missing title, show position and total
     * and start the progress loop. Otherwise: disable and zero everything, show no_track and stop
     * blinking.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is shown only when no title view is cached yet, no title
                    // was set, or it reads no_track, so an error text set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(
                            R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, so the progress loop's own setProgress calls do not feed
                // back into seekTo; the time text follows the drag even when the service is no
                // longer on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Reached only with a non-null service, checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchBackground, final int textColor)
    {
        // -1 means no swatch background; the music controls are recoloured only for a real one.
        // The text colour is passed on either way.
        if (toolbarSwatchBackground != -1)
        {
            toolbarColor = toolbarSwatchBackground;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * textColor -1 derives the primary tint as the contrast colour of the toolbar theme palette;
     * if the theme does not resolve, the earlier primaryColor stays. The secondary tint is the
     * palette's accent for that primary, or equals primary without a theme. Transport buttons and
     * time texts take the primary tint, shuffle and repeat indicators the secondary.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int themeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                int[] color = ThemeUtils.getPalette(this, themeResourceId);
                textColor = ThemeUtils.getContrastColor(color);
                primaryColor = textColor;
            }
        }
        else
        {
            this.primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int themeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            int[] color = ThemeUtils.getPalette(this, themeResourceId);
            secondaryColor = ThemeUtils.getAccentColor(color, primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. The refresh item is kept only
     * when needRefreshAction is set, and an animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null)
        {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int itemToCheck = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemMenuItem = subMenu.findItem(itemToCheck);
                if (itemMenuItem != null)
                {
                    itemMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int itemToCheck = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemMenuItem = subMenu.findItem(itemToCheck);
                if (itemMenuItem != null)
                {
                    itemMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and re-expands the list. Repeat entries act only with a
     * list present; shuffle entries always act but are not marked handled, so the superclass sees
     * them too. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
            case R.id.share:
            {
                String listeningText = "";
                // Share prefers the service's now-playing text, with a remote track's URI
                // appended, then the local current item's text, then the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.isRemote())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText += " ";
                        }
                        listeningText += currentTrackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = getListeningText(audioItem);
                }
                if (listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to, AppNameHelper.getName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            default:
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

}
