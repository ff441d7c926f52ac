/*
 * Shows an audio playlist, binds to a playback service and mirrors its state in a seek bar, time
 * labels, play and pause buttons and shuffle and repeat indicators. The playlist is either built
 * at once from string-array resources in onCreate or, when expandable, requested from a playlist
 * manager service. The manager answers with local broadcasts that PlaylistManagerReceiver turns
 * into the activity's playlist and passes to the player. Playback commands go out as service
 * intents, while AudioServiceReceiver updates the controls from state, position and now-playing
 * broadcasts, but only while the service plays this activity's playlist. Track context-menu
 * actions set sounds after a chain of permission steps, share text, show metadata in managed
 * dialogs, or drive the cache service. onStart binds and registers receivers and onStop undoes
 * both, with shuffle and repeat modes kept in shared preferences.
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
 * The activity is its own click listener for the control buttons, and its own track-click and row
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this for all three roles
 * when it builds the adapter.
 */
public class Audio475026 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener {
    private static boolean settingsChildEnabled = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These three codes serve both as pendingRequestType values and as request codes for the
     * storage permission, so onRequestPermissionsResult can switch on them directly to pick the
     * ringtone, notification or alarm type.
     */
    private static final int REQUEST_WRITE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell that round trip from any other result.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog with id 3 is shown while metadata is fetched and is then replaced by the
     * info dialog with id 2.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * In every context menu item built here, the group id chooses the action in
     * onContextItemSelected and the item id carries the playlist position of the track.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_QUEUE = 12;
    private static final int GROUP_CANCEL_QUEUED = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Set in onCreate without a null check, and many methods call recyclerView.getAdapter()
     * directly, so any path that runs before onCreate finishes the lookup would throw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears
     * serviceBound but keeps this reference, which is why most code tests audioService rather than
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The activity's copy of the playlist. It is replaced by the service's playlist when both are
     * the same playlist, by the manager's playlist when a load or expansion finishes, or built
     * directly in onCreate for a playlist that isn't expandable.
     */
    private Playlist playlist;
    private CacheRequest cacheOperation;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * for expandable playlists and it is kept across recreation in the saved state.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;         // true if the refresh indicator should be started when the menu is ready
    /**
     * True when the track resources can be expanded by the playlist manager; onStop saves and
     * onRestart reloads or expands only in that case.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;          // true if playback should start automatically when the playlist is ready
    private boolean pendingConfigChange;
    /**
     * The texts shown in the track info dialog. fillTrackInfo writes them, onPrepareDialog hides
     * the section of any that is null or empty, and they are written to and read back from the
     * saved-instance bundle so a shown dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose information is being fetched. onPrepareDialog reads it to start a fetch, and
     * it is stored as a parcelable so a fetch that was pending can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewUrl to skip a second live-stream metadata fetch for the same URL; volatile
     * so a write on one thread is seen by reads on another. It is saved and restored under its own
     * bundle key.
     */
    volatile String lastCheckedUrl;
    /**
     * Must be true before DIALOG_TRACK_INFO is shown, because onPrepareDialog fills nothing while
     * it is false; the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle. It lets the title be restored after the views are
     * recreated and is compared against the no_track string to decide when a title may be cleared.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not chosen yet; onCreate then asks AppNameHelper for the default, which the share
     * actions use when there is nothing else to share.
     */
    int appNameResId = -1;
    /**
     * Both are -1 while no sound request is open. They carry the request across the confirm
     * dialogs, the permission prompt and the settings screen, and every path that ends a request
     * resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the text of the shown toast instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are reassigned in applyThemeColors, which onCreate calls: secondaryColor always,
     * primaryColor unless the icon color is -1 and no toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private String unusedStatus;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives;
     * onStop unbinds when either is set, because the connection is registered from the bindService
     * call onward.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both adding its item in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The visibility the blinker runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service.
     */
    private int pendingTrackIndex = -1;

    /**
     * Connection to the playback service; onStart binds with it, and playTrack binds again when
     * the service is not bound.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();

            // Restart the blinker if the current track is paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Three cases. If the service holds a non-empty playlist that isSameAs ours, the
            // service's copy is adopted because it keeps the current track index. If the service
            // holds nothing or an empty list, ours is handed over. If it holds a different
            // playlist, it is left alone so other playback continues.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // Use the AudioService playlist because it preserves the current track index.
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending track index wins over plain autoplay, and both are cleared so the
                // launch request plays only once; with AutoPlayTrack 3 in the intent, playTrack(3)
                // runs here.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Update the shuffle/repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so playTrack later sees
            // serviceBound false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. When it connects, the service reference is stored and the
     * two file names shown here are passed to the service; a disconnect drops cacheOperation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio475026_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheOperation = null;
        }
    };

    /**
     * The runnable handed to the blinker makes the current-time label show or hide on alternate
     * runs, which marks a paused track; stopBlinking leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-posts itself every second while the service is playing and stops when playback
            // stops or when onStop nulls seekBar. A position of -1 shows "0:00". The bar's maximum
            // is the service duration set in refreshPlaybackUi, so positions map straight onto
            // progress.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                String posString = "0:00";
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    posString = TimeFormatter.format(pos);
                } else
                    seekBar.setProgress(pos);
                setCurrentTime(posString);

                // Set next update
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio475026.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out the empty parts. A remote item also gets
     * its uri added. Without a title only the uri is used. For example, title "T", album "A" and
     * year "Y" give "T (A, Y)". The result is wrapped by the listening_to string, unless it is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = hasTitle && item != null && item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = hasTitle && item != null && item.album != null && item.album.length() > 0;
            boolean hasYear = hasTitle && item != null && item.year != null && item.year.length() > 0;
            if (hasTitle) {
                // The artist, album and year flags are all false without a title, so a track
                // without a title never gets a parenthesis; title "T", artist "R" and year "Y"
                // give "T (R, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += item.artist;   // Add artist
                        if (hasAlbum) {
                            nowPlayingText += ", " + item.album;  // Add album
                            if (hasYear)
                                nowPlayingText += ", " + item.year;  // Add year
                        } else if (hasYear)
                            nowPlayingText += ", " + item.year;  // Add year
                    } else if (hasAlbum) {
                        nowPlayingText += item.album;   // Add album
                        if (hasYear)
                            nowPlayingText += ", " + item.year;  // Add year
                    } else if (hasYear)
                        nowPlayingText += item.year;  // Add year

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        // Add separator
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        String pre = nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
        return pre;
    }

    @Override
    public final void onTrackClick(int trackNum) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored, so a click on a row
        // that is no longer bound plays nothing.
        if (trackNum < 0)
            return;

        playTrack(trackNum);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create a submenu only for valid tracks.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Nothing is added for an invalid position. A valid position whose item is null still
            // gets the generic header and the sound and share entries, but no track info entry.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Set the menu title to the track name
                menu.setHeaderTitle(item.title);

                // Add the context menu item to get info on the track
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If telephone is available, create context menu items to set the ringtone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            // Ringtone needs a device with telephony, while notification and alarm sounds depend
            // only on their flags.
            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) {
                // Add the context menu item to share the track
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request (if necessary) permission to write external storage, so we can
     * create the music file we need in order to set the ringtone/sound.
     *
     * @param requestType {@link #REQUEST_WRITE_FOR_RINGTONE}, {@link #REQUEST_WRITE_FOR_NOTIFICATION} or
     *                    {@link #REQUEST_WRITE_FOR_ALARM}
     * @param trackNum track number of the selected item in the playlist
     */
    private void saveTrackWithPermission(int requestType, int trackNum) {
        // Stored before any asynchronous step because the dialog listener and
        // onRequestPermissionsResult read these fields, not the parameters.
        pendingRequestType = requestType;
        pendingRequestTrack = trackNum;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is used as the request code, so the answer
                                // comes back to onRequestPermissionsResult under the same
                                // REQUEST_WRITE_* value.
                                ActivityCompat.requestPermissions(Audio475026.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Storage access is already granted, so the sound is set at once; an unknown
                // request type does nothing here, but the pending request is still cleared below.
                case REQUEST_WRITE_FOR_RINGTONE:
                    setRingtoneOrSound(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_FOR_NOTIFICATION:
                    setRingtoneOrSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_FOR_ALARM:
                    setRingtoneOrSound(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing the maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxManifestAgeMillis) {
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475026.PlaylistManager.action.LOAD", null, this, Audio475026_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475026_playlist.json");
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxManifestAgeMillis);
        startService(intent);
    }

    /**
     * Fill in the track info fields from an item and the stream metadata, if any.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastInfo;
        if (result != null && result != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title from the stream, the item title and the song title are joined by
            // two line separators: item "Radio" and song "Tune" give "Radio", a blank line, then
            // "Tune".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

            // Five lines of stream statistics: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections whenever the dialog is filled through this method.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Package-private so code outside this class can deliver a finished fetch. The task fields are
     * cleared first, and the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        // Post code to remove the progress dialog and display the track info in another dialog
        if (handler != null) {
            // The order matters: the progress dialog goes first, the fields are filled, the scroll
            // is reset to the top, and showingTrackInfo is set before showDialog, because
            // onPrepareDialog fills nothing while that flag is false.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Drops the last info dialog, so the next one is built anew for the new track
    void releaseTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // The fetch is over: no task or track is pending any more
    void clearTrackInfoTask() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    // A new track's info is shown from its top
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Change the shuffle mode in the shuffle indicator widget
     *
     * @param mode shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only tints it with primaryColor, while SEQUENTIAL
        // and any other mode reset the plain shuffle icon and tint it with secondaryColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Change the shuffle mode in the current playlist, playback service, and shared preferences.
     * Update the shuffle mode indicator.
     *
     * @param mode shuffle mode
     * @param message message to show in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update the shuffle mode in the current playlist
        if (playlist != null) {
            // The activity's playlist is reshuffled on every switch to SHUFFLE, even if it was
            // already shuffling.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the shuffle mode in the playback service
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = mode;
            // The service's playlist is reshuffled only when the activity has no playlist or
            // hasSameTracks reports a difference from it; otherwise it keeps its order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameTracks(playlist) : true))
                p.shuffle();
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Preserve the shuffle state when this activity is finished
        SharedPreferences pref = getPreferencesStore();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back
                // with valueOf. commit writes synchronously, so the next read sees the new mode.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Show appropriate message about the change
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Change repeat mode in the repeat mode indicator widget only.
     *
     * @param mode repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn in
        // primaryColor and OFF in secondaryColor, so the stronger color marks an active repeat
        // mode.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Change the repeat mode in the current playlist, playback service, and shared preferences.
     * Update the repeat mode indicator.
     *
     * @param mode repeat mode
     * @param message message to show in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode in the playback service
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set the repeat mode in the current playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        // Set the repeat mode indicator
        updateRepeatIndicator(mode);

        // Preserve the repeat state when this activity is finished
        SharedPreferences pref = getPreferencesStore();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Show appropriate message about the change
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Show a dialog box with two buttons
     *
     * @param message the string to display as the message
     * @param clickListener the listener to invoke when either button is clicked
     * @param cancelListener the listener to invoke when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so callers must switch on which
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with Back reaches only the cancel
        // listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show either the play button or the pause button.
     *
     * @param playing playback state of the currently playing track
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing this activity's playlist;
        // exactly one of the two buttons is visible after each call, and each view is looked up
        // once and then cached.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service isn't connected or the name is null or empty; otherwise it
     * checks the file at the service's cache path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL is never new, and any non-null URL is new while lastCheckedUrl is still null.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastCheckedUrl);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the playback service's local broadcasts; onStart registers it and
     * onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't update the UI if the broadcast isn't for the current playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
                intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState.
                switch (AudioService.PlayerState.valueOf(value)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track, so that text
                    // stays while other titles are wiped.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Notify the adapter to refresh the state of its playback buttons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A POSITION_CHANGED broadcast without a position extra moves the bar to 0.
                    int value = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            } else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text is
                // dropped unless the title reads no_track: a stopped player showing "Song" gets
                // "", one showing no_track shows the new text.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    // If the AudioService is Stopped, clear the title unless it currently shows "No track".
                    if ((audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            value = "";
                    }
                }
                setTrackTitle(value);
            } else if ("com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the loaded or expanded playlist in the
     * activity and, where it is playing the same one, in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because afterwards the comparison would
                // be made against the new playlist; a service with no playlist also counts as
                // current.
                boolean servicePlaylistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences and overwrite the ones stored with the loaded
                // playlist, so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio475026_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track over to the new copy before
                    // the list is redrawn and the copy is saved.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same install as for a loaded playlist but without a save here, since
                // expandPlaylist asks the manager to save after expanding; the refresh indicator
                // stops either way.
                Playlist p = Audio475026_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus; only
                    // ERROR_EXPANDING has work to do, stopping the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Set the text of a TextView in the UI.
     * The text will be preserved in a member variable to allow it to be displayed if the
     * UI is recreated.
     *
     * @param trackTitle the text to display
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        // The view is looked up again whenever the field is null, which playTrack and onStop
        // arrange; the text itself always goes into statusText first.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Show a message in a toast.
     *
     * @param message string to show in a toast
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void applyThemeColors(int iconColor) {
        // -1 means no icon color is given: one is derived as a contrast color from the toolbar
        // theme's palette. onCreate passes -1, and onToolbarSwatchReady passes the swatch's
        // secondary color.
        if (iconColor == -1) {
            int paletteTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                iconColor = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this, paletteTheme));
                primaryColor = iconColor;
            }
        } else
            primaryColor = iconColor;

        // Set the global secondaryColor integer
        secondaryColor = primaryColor;
        // secondaryColor starts equal to primaryColor and becomes the palette's accent color
        // against primaryColor when the toolbar theme resolves.
        int paletteTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this, paletteTheme), primaryColor);
        }

        // Playback buttons and time and title texts take primaryColor, while the shuffle and
        // repeat indicators take secondaryColor until updateShuffleIndicator or
        // updateRepeatIndicator tints them for their mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * Set ringtone or alarm/notification sound using a track from the playlist.
     *
     * @param trackNum track number of the selected track
     * @param type what to set the ringtone as. Must be TYPE_RINGTONE,
     *             TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setRingtoneOrSound(int trackNum, int type) {
        // The checks run in this order: external storage mounted, a valid non-null item, not a
        // live stream, and telephony present for a ringtone. Each failure shows its own toast and
        // stops there.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackNum))
                item = playlist.getItem(trackNum);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the RingtoneManager type go to
                // SetRingtoneService, which does the work outside the activity.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Configure the AudioService to play the selected track and send it an Intent to start playback.
     * If the activity is not bound to the service yet, bind to it.
     */
    private void playTrack(int trackNum) {
        // The index is set in the playlist even when nothing can be sent, so without a connected
        // service or adapter the track only becomes the current one.
        if (playlist != null)
            playlist.setCurrentIndex(trackNum);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the adapter must be attached for playback to start.
        AudioItem item = adapter != null ? adapter.getItem(trackNum) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The service supplies its own play action; the position travels in the TRACK_INDEX
            // extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackNum);
            startService(intent);

            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // audioService can be non-null while serviceBound is false after a disconnect, since
            // the disconnect callback keeps the reference; the play intent is then used to bind
            // again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * Refresh all elements of the user interface to the current state of the playback service.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service plays this activity's playlist; otherwise
            // the else branch resets them to "0:00" and no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Set up the seek bar
                if (audioService.isPrepared()) {
                    // The maximum is the duration in the same unit as getPosition, so position
                    // values can be set as progress directly.
                    seekBar.setMax(audioService.getDuration());

                    // Set the title string from the service if it hasn't been set already
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 puts the bar at 0 and shows "0:00", and the total time also
                    // shows "0:00" when the duration is -1.
                    int pos = audioService.getPosition();
                    String posString = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else
                        seekBar.setProgress(0);
                    setCurrentTime(posString);

                    int tot = audioService.getDuration();
                    String totString = "0:00";
                    if (tot != -1)
                        totString = TimeFormatter.format(tot);
                    setTotalTime(totString);

                    // Start the progress updater if the track is playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which keeps posting itself only while
                        // the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Before the service is prepared, only the bar is reset; the time labels keep
                    // their previous text.
                    seekBar.setProgress(0);
                }

                // Set the event handler for the seek bar
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags count. The seek goes to the service only while
                                // it plays this playlist, but the time label follows the thumb
                                // either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar
                seekBar.setEnabled(false);

                // Set the initial values for the controls
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Cancel the blinker and make sure the current time TextView is visible.
     */
    private void stopBlinking() {
        // Does nothing until the current-time view has been looked up, so the blinker keeps
        // running in that case.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both modes come from preferences through the getters, not from the playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position placed there by onCreateItemContextMenu; -1 goes to
        // the superclass.
        final int trackNum = item.getItemId();

        if (trackNum == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        String message;

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNum);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Only records the track; onPrepareDialog for DIALOG_GET_TRACK_INFO starts
                        // the fetch.
                        pendingTrackItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Two steps: the system write-settings grant first, then storage permission in
                    // saveTrackWithPermission; onActivityResult resumes the second step after the
                    // settings screen.
                    if (canWriteSettings())
                        saveTrackWithPermission(REQUEST_WRITE_FOR_RINGTONE, trackNum);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_FOR_RINGTONE, trackNum);
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        saveTrackWithPermission(REQUEST_WRITE_FOR_NOTIFICATION, trackNum);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_FOR_NOTIFICATION, trackNum);
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        saveTrackWithPermission(REQUEST_WRITE_FOR_ALARM, trackNum);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_FOR_ALARM, trackNum);
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNum);
                        if (selectedItem != null) {
                            // The same text as formatNowPlaying builds; an empty result means the
                            // track has neither title nor URI.
                            message = formatNowPlaying(selectedItem);
                            // formatNowPlaying gives an empty string when the item has no title
                            // and no URI; the app name is shared then.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNum);
                    // Live streams can't be downloaded
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(), because
                        // PendingIntent matching ignores extras and two play intents sharing a
                        // code would share the first one's extras.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackNum);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                        if (p != null)
                            playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX", Audio475026_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", title);
                        Intent loadIntent = Audio475026_PlaylistManager.createLoadIntent(this, "Audio475026_playlist.json");
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent of the same playlist file, along with the playlist id and the
                        // manager prefix.
                        playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service connected, the request goes through its
                                // method; otherwise a DOWNLOAD intent with autoplay set and the
                                // same play PendingIntent is sent to the service.
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", track.uri);
                                intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case GROUP_QUEUE:
                // Queueing works like downloading but without autoplay and without a play intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNum);
                    // Live streams can't be downloaded
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", track.uri);
                            intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case GROUP_CANCEL_QUEUED:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackNum);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case GROUP_PLAY:
            case GROUP_PLAY_SELECTED:
                playTrack(trackNum);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause, stop and restart act on the service only when this playlist is the
                // service's and the chosen track is its current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case GROUP_RESTART:
                boolean res = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Restarting the current track rewinds the player and resets its cached
                        // progress to 0; for any other track only the cached progress is reset,
                        // which needs the cache service.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(trackNum), 0);
                        res = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackNum), 0);
                            res = true;
                        }
                    }
                    if (res) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNum);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        } else {
                            intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group returns true, even when its conditions failed and nothing was
        // done.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one; with no task running, cancelling just closes it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so the info dialog is refilled from the fields each time
        // it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set, which showTrackInfo and the
                // restored state arrange.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each of the five sections pairs a heading, a divider line and a text; all three
                // are hidden when the section's string is null or empty.
                View tv1 = trackInfoView.findViewById(R.id.artist_heading);
                View tv2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tv1 != null)
                        tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv1 != null)
                        tv1.setVisibility(View.GONE);
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                tv1 = trackInfoView.findViewById(R.id.album_heading);
                tv2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tv1 != null)
                        tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv1 != null)
                        tv1.setVisibility(View.GONE);
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                tv1 = trackInfoView.findViewById(R.id.year_heading);
                tv2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tv1 != null)
                        tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv1 != null)
                        tv1.setVisibility(View.GONE);
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                tv1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                tv2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tv1 != null)
                        tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv1 != null)
                        tv1.setVisibility(View.GONE);
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                tv1 = trackInfoView.findViewById(R.id.description_heading);
                tv2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tv1 != null)
                        tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the ScrollView rather than applied at once, restoring
                            // trackInfoScrollY that onSaveInstanceState saved or that
                            // showTrackInfo reset to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tv1 != null)
                        tv1.setVisibility(View.GONE);
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem track = pendingTrackItem;
                if (track == null) {
                    // No track is pending, for example after recreation without a fetch, so the
                    // empty progress dialog is removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                if (track.type.isLiveStream()) {
                    // Skip the metadata retrieval if the URL was the last one checked.
                    if (isNewUrl(track.uri)) {
                        pendingTrackItem = track;
                        Audio475026_InfoLoadCallback metadataCallbacks = new Audio475026_InfoLoadCallback(this, track);
                        InfoLoadTask infoTask = new InfoLoadTask(metadataCallbacks);
                        metadataTask = infoTask;
                        infoTask.execute(new String[] { track.uri });
                    } else {
                        handler.post(new Audio475026_TitleOnlyInfo(this, track));
                    }
                } else {
                    pendingTrackItem = track;
                    Audio475026_AudioInfoCallback infoCallbacks = new Audio475026_AudioInfoCallback(this, track);
                    // Asset tracks are opened under the playlist folder: folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3", while an empty folder leaves the uri as it is.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallbacks);
                        metadataTask = assetTask;
                        try {
                            String path = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset can't be opened, the pending fields are cleared and a
                            // failure runnable is posted, so the progress dialog doesn't wait for
                            // a result that won't arrive.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio475026_InfoFailure(this));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoCallbacks);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Control whether the Share menu item is visible
        if (shareMenuVisible) {
            // The share item is forced to show as an action with its icon; when shareMenuVisible
            // is false it is removed instead.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. An expansion started before the
        // menu existed is shown now, from refreshAnimating.
        if (needRefreshAction) {
            // Save a reference to this item in a global member
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If a refresh is in progress, start the refresh indicator.
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem childItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (childItem != null)
                    childItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem childItem = null;
                int res = R.id.repeat_mode_off;
                // The three repeat modes map to their submenu items, and the repeat-off item is
                // checked if the mode matches none of them.
                switch (mode) {
                    case OFF:
                        res = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                }
                childItem = subMenu.findItem(res);
                if (childItem != null)
                    childItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Regenerate the playlist
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes
            // super.onOptionsItemSelected still runs and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items change the mode only when a playlist exists; otherwise they also fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the text: its now-playing text unless it is
                // no_track, plus the URI of a remote item. Without that, the playlist's current
                // track is formatted, and the app name is the last resort.
                if (audioService != null && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem mediaItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(mediaItem);
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        pendingConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the playlist if it is expandable, cancel the cache sync task,
     * unbind from the AudioService and unregister the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager isn't already saving or
        // expanding it.
        if (playlistExpandable && !Audio475026_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound || serviceBinding) {
            // Unbinds also while a bind is still pending, since the connection is registered from
            // the bindService call onward.
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Erase UI references so the updater will stop
        trackTitleView = null;
        // With seekBar null, the progress updater stops at its next run.
        seekBar = null;

        // The refresh indicator stops on leaving, even if an expansion is still under way.
        stopRefreshAnimation();
    }

    /**
     * Save the playlist position and the current track.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        pendingConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static String analyticsEventName() {
        // "Audio".toLowerCase() + "_event" always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Hand the playlist to the playback service, taking over the current track
     * from the service's playlist when it is the same playlist.
     *
     * @param playlist the playlist the activity will use
     */
    private void syncPlaylist(Playlist playlist) {
        // The service's playlist is handed over in every case, even when the comparison below
        // returns early for a different playlist. startIndex is reset so the old playlist's start
        // does not carry over.
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                // This must run before isEqualTo(), which is called next and depends on it.
                Playlist.prepare();
                // The current track is searched for only when the service's playlist differs from
                // this.playlist yet is the same playlist as the new one; a different playlist
                // returns without handing anything to the service.
                if (!p.isEqualTo(this.playlist)) {
                    if (!p.isSameAs(playlist))
                        return;
                    int currentIndex = p.getCurrentIndex();
                    // The service's index is trusted when it points at the item the service is
                    // playing. Otherwise the item is looked up in the new copy by item, then by
                    // URI: a track at 4 in the old copy and at 2 in the new one gives 2.
                    if (currentIndex == -1 || !AudioItem.areSame(p.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the currently playing track in the new playlist by item or by uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // When the track isn't found, currentIndex stays -1 and the new playlist keeps
                    // its own index.
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }

                // Get the player state from the service so the play button is shown correctly
                playlist.playerState = audioService.getPlayerState();
            }
            // Reached whenever the service exists and the comparison didn't return early; also
            // reached when the service had no playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary of -1 leaves the controls background as it was, while the secondary value goes
        // to applyThemeColors, where -1 again means derive the color from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondary);
    }

    /**
     * Bind to the AudioService and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor binding, so repeated onStart calls don't bind
        // twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers for AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, so every start registers each receiver once.
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register broadcast receivers for PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.talal.madah.Audio475026.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date at once, before the connection or any broadcast arrives.
        refreshPlaybackUi();
    }

    /**
     * Expand or reload the playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist: an expanded playlist is expanded again, and a
        // saved one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio475026_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475026_PlaylistManager.class);
        // The expander gives only the name, id and modes; the tracks come from the resource arrays
        // sent in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio475026/playlist_905366_532887_475026";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, matching the id given in onCreate to a playlist built
        // directly, so both ways produce playlists with the same id.
        expander.id = getClass().getName();

        // Tell the playlist manager the configuration of the playlist.
        Audio475026_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids, not the arrays, and reads the track files, titles,
        // descriptions and types itself.
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475026_track_files);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475026_track_titles);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475026_track_descriptions);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475026_track_types);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475026_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler doesn't
        // save again.
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives, or in onStop.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475026.PlaylistManager.action.SAVE", null, this, Audio475026_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475026_playlist.json");
        // The playlist is handed over through the manager's static current playlist before the
        // SAVE intent starts, so the service finds it when the intent arrives.
        Audio475026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Create and link up the PlaylistAdapter
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475026));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Retrieve the list index and scroll to it
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        // The list position comes from the activity's own preferences, which savePlaybackState
        // writes, not from the shared store holding the modes.
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean servicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // The pending track starts only when the service is stopped, or paused on another
                // playlist, so running playback is not interrupted; the request is cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent))
                    playTrack(pendingTrackIndex);
                pendingTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean servicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent))
                    playTrack(0);
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPreferencesStore() {
        // A named file rather than getPreferences, so the file name doesn't depend on this class,
        // unlike the list position.
        return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPreferencesStore();
        // The default is the OFF name, so a store without a saved mode gives OFF, and valueOf
        // throws for a stored name that matches no mode; the fallback below is reached only when
        // no store is returned.
        if (pref != null)
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            // Fall back to the playlist, the playback service, or the default.
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPreferencesStore();
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
        if (pref != null)
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            // Fall back to the playlist, the playback service, or the default.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save the list position, the player state and the current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            final SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are stored only when a playlist exists;
                        // the list position is stored whenever the layout manager does.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the playback service is using the activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist isSameAs this one; most UI updates
        // and commands check this first.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M no runtime grant is needed, so writing settings is always allowed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void requestWriteSettingsPermission(int requestType, final int trackNum) {
        // Stored so onActivityResult can resume the request after the settings screen, which
        // returns no track.
        pendingRequestType = requestType;
        pendingRequestTrack = trackNum;

        // Explain why the permission is needed; on OK, open Settings to request it.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system screen for this package's write-settings grant; the
                        // result comes back to onActivityResult with code 50.
                        intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
                        startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            // The result code doesn't tell whether the grant was given, so canWrite is asked again
            // before going on to the storage step.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                    saveTrackWithPermission(pendingRequestType, pendingRequestTrack);
            } else {
                // The permission was not granted, so clear the pending request.
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_FOR_RINGTONE:
                // pendingRequestTrack supplies the track; an empty grantResults array, as after an
                // interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, handled or not, so a stale request can never run later.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, such as a device
        // without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Without the menu item, only the flag is recorded and onCreateOptionsMenu starts the
        // indicator later; with it, the action view expands now and the flag is cleared.
        boolean animating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            animating = false;
        }
        refreshAnimating = animating;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts from the playlist's current index, or from 0 when there is no
                    // playlist.
                    int trackNum = 0;
                    if (playlist != null)
                        trackNum = playlist.getCurrentIndex();
                    intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle the shuffle state
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle the repeat state
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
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
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Preserve a pending track info request.
        if (pendingTrackItem != null) {
            // A pending fetch is saved so onCreate can restore pendingTrackItem and the next
            // DIALOG_GET_TRACK_INFO preparation can fetch again.
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastCheckedUrl);

        // Preserve the state of the track info UI.
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is shown and inflated; otherwise
        // no value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save the flag that indicates to re-start the progress indicator
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        // These keys are read back in onCreate, not in onRestoreInstanceState, which only calls
        // the superclass.
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and dropping the service reference stop later callbacks from
        // reaching a destroyed activity's state.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475026_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own ids, so the buttons below can be found
            // by their ids.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list view has to exist in the layout; the code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no name has been chosen, so the default from AppNameHelper is taken.
        if (appNameResId == -1)
            appNameResId = AppNameHelper.getDefaultIndex(this);

        // Restore the track info state if there was one
        boolean restoredFromState;
        // restoredFromState becomes true if the info dialog was shown or a fetch was pending, and
        // the playlist is then loaded with a maximum age of 0 instead of one day.
        if (state != null) {
            restoredFromState = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredFromState;

            lastCheckedUrl = state.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoredFromState = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoredFromState = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Taken from the launch intent and consumed by onServiceConnected or
            // refreshPlaylistView.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded through it and any other
        // playlist is built here from the resources. When the manager is busy, its broadcast will
        // deliver the playlist.
        if (!Audio475026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475026_track_types, R.array.Audio475026_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoredFromState ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio475026/playlist_905366_532887_475026";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio475026_track_files, R.array.Audio475026_track_titles, R.array.Audio475026_track_descriptions, R.array.Audio475026_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // With no saved state, the flags are worked out again from the resources; with saved
            // state, the restored values stand.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio475026_track_types, R.array.Audio475026_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh indicator, which the
            // PLAYLIST_EXPANDED broadcast later stops.
            if (Audio475026_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the volume buttons adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is stored in displayRotation when the display is
        // available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyThemeColors derive the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files
     * and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio475026 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's playlist and services, checking
            // for cancellation between tracks so onStop can end it early.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Reachability from NetworkUtils.isWifi() gates the file checks as
                // storageAvailable, and NetworkUtils.isOnline() gates requeueing as
                // downloadAllowed.
                boolean storageAvailable = NetworkUtils.isWifi();
                boolean downloadAllowed = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist no track is current, since every track is
                    // compared against an empty item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone, or that fails the
                                // storageAvailable check, is cleared. A DOWNLOADED state without
                                // the flag either gets the flag, when the file is there, or is
                                // reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are queued again while downloads are allowed,
                                // skipping live streams and uncacheable tracks. A track still
                                // marked PLAYING or STREAMING that isn't the current one becomes
                                // STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked against the
                    // files; playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, and the list is redrawn only if at least one cache
            // entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
