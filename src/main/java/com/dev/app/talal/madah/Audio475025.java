/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, seek bar, shuffle
 * and repeat) and drives playback through a bound AudioService: commands go to the service as
 * start-service intents, while its state is read directly to update the UI. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio475025_PlaylistManager, which answers with local broadcasts; PlaylistManagerReceiver
 * installs the new list and passes it to the service through syncServicePlaylist. The service and
 * three local receivers are bound and registered in onStart and released in onStop.
 * AudioServiceReceiver keeps the bar in step with the service, but only while the service plays
 * this playlist. Long-pressing a track offers setting it as a ringtone, notification or alarm
 * sound after a write-settings check and a storage permission request, sharing it, and a track
 * info dialog filled by background tasks.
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
 * Passed to the PlaylistAdapter constructor three times, so track clicks and row context menus
 * from the list come back to this activity alongside the player bar clicks.
 */
public class Audio475025 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener {
    /**
     * Index AppNameHelper uses to pick the app name for fallback share text; -1 means unset, and
     * onCreate replaces it with AppNameHelper.getDefaultIndex.
     */
    int appNameIndex = -1;

    /**
     * The list shown in the RecyclerView. PlaylistManagerReceiver replaces it with each loaded or
     * expanded playlist, and onServiceConnected swaps in the service's own instance when that one
     * isSameAs this, so both then share one current index.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences; STREAM holds only until then.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * Looked up again in refreshPlaybackUi and nulled in onStop, so progressUpdater and the
     * broadcast handlers leave it alone after the activity stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled decides whether the toolbar share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the player bar background.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, title and time labels, and for shuffle or repeat while they
     * are on; applyThemeColors overwrites this default from the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat while they are off; applyThemeColors derives it from
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. While it is false,
     * playTrack binds after sending its play intent.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called. onStart binds only while both this and serviceBound are
     * false, so repeated starts do not bind twice, and onStop unbinds if either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Phase of titleBlinker: each tick flips it and shows or hides the current time label.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; the track info code
     * uses it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask metadataTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request to start track 0 once both playlist and service exist; consumed by
     * refreshRecyclerView or onServiceConnected, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority
     * over autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles
     * as the request code of the storage permission request, so onRequestPermissionsResult maps
     * the code back to a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position paired with pendingRequestCode; both return to -1 once a result arrives or the
     * user declines.
     */
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is open; kept across recreation and cleared by the dialog's
     * OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text the info dialog shows. They are filled by showTrackInfo
     * or the fetch callbacks and survive recreation through the instance state Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. If it is still set when the activity is recreated,
     * onCreate loads the playlist with a maximum age of 0, and dialog 3 restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info was fetched; isNewHtml compares against it to choose
     * between a new fetch and title-only info. It is volatile, so a write from another thread is
     * seen here.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes from Audio475025_PlaylistManager rather than straight from
     * resources; onStop then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * A refresh animation that was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it once the item exists.
     */
    private boolean progressWhenReady;
    /**
     * Refresh action item captured in onCreateOptionsMenu; null before the menu is built or when
     * the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheInfo;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether new now-playing text may replace it.
     */
    private String statusText;
    /**
     * Receivers are registered on this manager in onStart and unregistered and nulled in onStop,
     * so each start registers fresh instances.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound player service. It is nulled only in onDestroy; onServiceDisconnected and onStop leave
     * the reference in place.
     */
    private AudioService audioService;
    /**
     * Cache service reference set by cacheConnection. While it is null, cache actions go out as
     * startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private static boolean loggingEnabled = true;
    /**
     * One checker shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The persisted mode wins. The playlist, then the service, then SEQUENTIAL are consulted only
     * when the preferences object is null. Enum.valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
        }

        return mode;
    }

    /**
     * A named file shared by the shuffle and repeat getters and setters. It is separate from the
     * activity-scoped getPreferences file that holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same lookup as getShuffleMode under the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity-scoped preferences; refreshRecyclerView scrolls back to that row. Runs in
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        LinearLayoutManager layout = layoutManager;
        if (layout != null) {
            int pos = layout.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example on an empty list; the top row is stored then.
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this one; most UI
     * updates and the prev and next buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M), writing system settings needs a grant the user gives on a settings page;
     * below that no runtime check applies, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE means a device with no voice radio. A missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item at once if it exists; otherwise progressWhenReady asks
     * onCreateOptionsMenu to start the animation later.
     */
    private void startRefreshAnimation() {
        boolean waitForActionItem = true;
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.expandActionView(item);
            waitForActionItem = false;
        }

        progressWhenReady = waitForActionItem;
    }

    /**
     * Also clears progressWhenReady, so a menu built afterwards does not restart the animation.
     */
    private void stopRefreshAnimation() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * When the service plays this playlist, it reads duration and position and, if playing,
     * schedules progressUpdater; otherwise it resets everything to zero with the no_track title.
     * Called from onStart, after binding, after playTrack and after playlist changes.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when the view is not cached yet, no text has been
                    // shown, or no_track is showing; an error message a broadcast put there stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String posText;
                    // -1 from the service means no position, so the bar and label fall back to
                    // zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }

                    setCurrentTime(posText);
                    int total = audioService.getDuration();
                    String totalText;
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    } else {
                        totalText = "0:00";
                    }

                    setTotalTime(totalText);
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service keeps
                        // playing, so this one post keeps the bar moving.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks only on user drags, and only while the service plays this playlist; the
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String progressText = TimeFormatter.format(progress);
                            setCurrentTime(progressText);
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
                // No service, or the service plays another playlist: the bar is disabled, shows an
                // empty track and play, and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button is shown only when the service is playing this playlist. In every other
     * case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPauseButton = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes index current, hands this playlist to the service and sends the service a play intent
     * carrying the index. If the adapter has no item at index or no service is known, nothing is
     * sent, but the playlist's index has still moved. Clearing trackTitleView makes setTrackTitle
     * look the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            serviceIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", index);
            // startService is called before any bind, so the play intent is sent even when the
            // activity is not yet bound.
            startService(serviceIntent);
            trackTitleView = null;
            // If the service is not bound yet, the UI refresh is left to
            // playerConnection.onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver. maxAge is in
     * milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day, as onCreate and onRestart pass, and
     * onCreate passes 0 while track info state is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.talal.madah.Audio475025.PlaylistManager.action.LOAD", null,
            this, Audio475025_PlaylistManager.class);
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475025_playlist.json");
        intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist carrying only the name, id, source and current modes, registers it as the
     * manager's current playlist, and asks the manager to fill it from the four resource arrays
     * and save it. A PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, later stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.talal.madah.Audio475025.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio475025_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio475025/playlist_905366_532887_475025";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id on this path as in onCreate, so playlists built either
        // way carry the same id.
        expander.id = getClass().getName();
        // This local shadows the field; the shown list changes only when PLAYLIST_EXPANDED
        // delivers the manager's current playlist.
        Playlist playlist = expander.build();
        Audio475025_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475025_track_files);
        expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475025_track_titles);
        expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475025_track_descriptions);
        expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475025_track_types);
        expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475025_playlist.json");
        expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * goes to playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Publishes the field's playlist as the manager's current one, then sends the SAVE action with
     * the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.talal.madah.Audio475025.PlaylistManager.action.SAVE", null,
            this, Audio475025_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475025_playlist.json");
        Audio475025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches an adapter on first use or gives the existing one the current playlist, scrolls to
     * the row saved by savePlaybackState, then handles a pending auto-play once both playlist and
     * service exist.
     */
    private void refreshRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio475025));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (playlist != null && audioService != null) {
                // Example: with autoPlayTrack 3, a stopped service plays track 3, and so does a
                // service paused on another playlist; a service playing, or paused on this
                // playlist, starts nothing. The request is dropped in every case.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    // autoPlayPending follows the same rules as autoPlayTrack but starts track 0.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }

    }

    /**
     * Applies the mode to the service and this playlist, retints the icon and persists it under
     * REPEAT_MODE, which getRepeatMode reads back. The options menu passes a null message, so no
     * toast appears from there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Sets the mode on this playlist and on the service's playlist and persists it under
     * PLAYLIST_MODE. Turning shuffle on reorders this playlist; the service's playlist is
     * reordered only when this playlist is null or the two do not hold the same tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and takes activeColor; SEQUENTIAL and any other value
     * reset the drawable and take inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (mode) {
                case SHUFFLE:
                    tint = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; OFF, ALL_TRACKS and other values share the plain
     * repeat drawable and differ only by tint, active for the two repeating modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
            }

            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast instance is reused, so rapid messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Acts only when both the blinker and the time label exist, and leaves the label visible
     * whichever phase the blinker stopped in.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
     * which onContextItemSelected decodes. A null playlist or invalid position gives an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a voice radio as well as the flag.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }


        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475025_activity_title);
    }

    /**
     * Lowercases the type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If the
     * grant was given and a sound request is pending, handleTypePermission continues it; otherwise
     * the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleTypePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id. Play, pause and stop go to the service as
     * intents and do nothing while no service is known. Previous and next go to the service only
     * when it plays this playlist; otherwise they move this playlist's current index and redraw
     * the list, and a missing playlist shows an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent serviceIntent;
            String eventName;
            String activityTitle;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its current track, or
                    // track 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    serviceIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    eventName = getEventName();
                    activityTitle = getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }

                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }

                return;
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else {
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between its two modes and announces the new one in a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                }

                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 set a sound, 4
     * shares, 6 opens track info, 11 to 13 and 19 drive the cache service, 14 and 15 play, and 16
     * to 18 pause, stop or rewind. A known group whose condition fails still returns true; an
     * unknown group, or item id -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            String eventName;
            String activityTitle;
            Intent downloadIntent;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleTypePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }

                        return true;
                    }
                    break;
                // Example: long-pressing row 4 and choosing the notification entry on API 23 or
                // later without the settings grant stores type 2 and row 4 and asks for the grant;
                // onActivityResult then resumes with the same pair.
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleTypePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleTypePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        AudioItem track = null;
                        boolean itemOk = false;
                        if (playlist != null) {
                            itemOk = true;
                            track = playlist.getItem(position);
                            if (track == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                itemOk = false;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (itemOk) {
                            String text = buildTrackText(track);
                            // buildTrackText gives an empty string when the item has no title and
                            // no URI; the app name is shared then.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getName(this, appNameIndex));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                            return true;
                        }

                        // A row that could not be resolved has already shown an error toast; the
                        // event is still consumed.
                        return true;
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Opens progress dialog 3; its onPrepareDialog starts the fetch for
                            // the pendingItem stored here.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }

                    return true;
                // Download then play: a PendingIntent that tells AudioService to play this row is
                // handed to the cache service as the autoplay intent of the download. Only
                // cacheable, non-live items qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            PendingIntent playIntent = null;
                            int cachePlayRequestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;
                            Intent playbackIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null,
                                this, AudioService.class);
                            playbackIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", position);
                            playbackIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playbackIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", playlist.id);
                            }

                            playbackIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX", Audio475025_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playbackIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", trackTitle);
                            }

                            // The play intent also carries a PendingIntent that sends the
                            // manager's load request for the playlist file.
                            Intent playlistIntent = Audio475025_PlaylistManager.createLoadIntent(this,
                                "Audio475025_playlist.json");
                            // Each PendingIntent gets its own IdGenerator request code;
                            // PendingIntents that differ only in their extras would otherwise
                            // resolve to an existing one and keep its old extras.
                            PendingIntent queuePlaylistIntent = PendingIntent.getService(this,
                                IdGenerator.next(), playlistIntent, 0);
                            playbackIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT", queuePlaylistIntent);
                            playIntent = PendingIntent.getService(this, cachePlayRequestId,
                                    playbackIntent, 0);
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same URI and autoplay intent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, playIntent);
                                } else {
                                    downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD",
                                        (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                eventName = getEventName();
                                activityTitle = getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Queues the download with no play request.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.uri);
                            } else {
                                downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD",
                                    (Uri) null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the event is still
                // consumed.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);
                    eventName = getEventName();
                    activityTitle = getActivityTitleForAnalytics();
                    return true;
                // Pause, stop and rewind act only when the row is the service's current track of
                // this playlist; startIndex and auto-play are reset first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                // Rewind: for the current track the service seeks to 0 and the cached progress of
                // the row's URI is reset; for any other row only the cached progress is reset,
                // which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                downloadIntent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", (Uri) null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", track.uri);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the player controls, wires their clicks to onClick, sets up the list, restores
     * dialog and title state, reads the auto-play extra, then gets the playlist: an expandable
     * playlist is requested from the manager and arrives later by broadcast, and any other is
     * built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio475025_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // An inflate that yields no view leaves the stub hidden.
            if (stubView == null)
                stub.setVisibility(View.GONE);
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

        ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameIndex == -1) {
            appNameIndex = AppNameHelper.getDefaultIndex(this);
        }

        // Set when a track info fetch was in progress; it makes the load request use a maximum age
        // of 0.
        boolean loadPlaylistSync = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key names must match the ones written in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadPlaylistSync = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent activityIntent = this.getIntent();
        if (activityIntent != null) {
            // AutoPlayTrack names a track to start once both playlist and service are ready.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 starts off here; only autoPlayTrack from the intent can start
        // playback.
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made; the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio475025_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475025_track_types, R.array.Audio475025_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                // maxAge drops to 0 while the info dialog or a fetch is being restored.
                if (showingTrackInfo || loadPlaylistSync) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built from the resource arrays with the saved
                // modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio475025/playlist_905366_532887_475025";
                expander = expander.withResources(this, R.array.Audio475025_track_files,
                    R.array.Audio475025_track_titles,
                    R.array.Audio475025_track_descriptions,
                    R.array.Audio475025_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshRecyclerView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they came from the
            // Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio475025_track_types,
                    R.array.Audio475025_track_files);
            }

            if (Audio475025_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control media volume on
        // this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Only the Display is null-checked; the window service is used as returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
        // applies them again with the swatch accent.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
     * loads. Both are managed dialogs, so onPrepareDialog fills them each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears showingTrackInfo, so
                            // onSaveInstanceState no longer records the dialog as showing.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When a fetch is running, cancelling the progress dialog cancels it and
                        // removes the dialog, so the next showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as a toolbar action or removes it, and keeps the refresh action only when
     * needRefreshAction is set. It captures that item so startRefreshAnimation can expand it, and
     * replays a start request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll state and re-expands the playlist; the
     * repeat items need a playlist; share builds text from the service's now-playing data or the
     * playlist's current item; stop sends a stop intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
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
                String text;
                // Example: now-playing text "Song" on a remote item with URI u gives listening_to
                // with "Song", then a space and u.
                if (audioService != null && audioService.isPrepared()) {
                    text = "";
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                } else {
                    text = "";
                }

                // With nothing else to share, the text names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getName(this, appNameIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
        }

        // True when handled here, otherwise whatever the superclass returns.
        return !handled ? (super.onOptionsItemSelected(item) ? true : false) : true;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields and hides each optional section
     * whose text is empty. For dialog 3, starts the fetch for pendingItem, with separate tasks for
     * live streams, assets and other streams. A null pendingItem makes dialog 3 remove itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together; the same pattern
                // repeats for album, year, stream status and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                yearLine = this.trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out, when the
                            // saved offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio475025.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String htmlToUse = item.uri;
                    // A live stream whose URI equals lastHtml skips the network fetch, and
                    // title-only info is posted to the handler instead.
                    boolean isNewHtml = isNewHtml(htmlToUse);
                    if (isNewHtml) {
                        pendingItem = item;
                        Audio475025_InfoLoadCallback callback = new Audio475025_InfoLoadCallback(this, item);
                        InfoLoadTask shoutcastTask = new InfoLoadTask(callback);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{htmlToUse});
                    } else {
                        handler.post(new Audio475025_TitleOnlyInfo(this, item));
                    }
                } else {
                    pendingItem = item;
                    Audio475025_AudioInfoCallback callback = new Audio475025_AudioInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            String assetFileName = item.uri;
                            // Asset names are resolved under the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String dataSource = playlist != null ? playlist.folder : null;
                            if (dataSource != null && !"".equals(dataSource)) {
                                assetFileName = dataSource + "/" + assetFileName;
                            }

                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetFileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio475025_InfoFailure(this));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // The removal is posted rather than done inside onPrepareDialog, so it runs after
                // preparation finishes.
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
     * Checks the submenu entries that match the current shuffle and repeat modes; OFF and any
     * other repeat value check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes come from handleTypePermission, which passes the sound type. The sound is set
     * only when the first result is granted, and the pending type and row are cleared afterwards
     * in every case, codes passed to the superclass included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, returning from the background refreshes it: an EXPANDED status
     * expands again, a SAVED status reloads the file with the one-day limit, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio475025_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is read and stored only
     * while the info dialog shows; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service, registers the three local receivers and refreshes the player bar.
     * bindService connects asynchronously, so this refresh uses whatever service reference is
     * already held, null on first start, and onServiceConnected refreshes again once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            serviceIntent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters and nulls the receivers, drops the
     * cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio475025_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // Dropping the views makes setTrackTitle and refreshPlaybackUi look them up again, and
        // stops progressUpdater on its next run.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary of -1 means the swatch has no primary color; the accent is passed on either way,
     * and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * activeColor becomes newColor, or the toolbar theme's contrast color when newColor is -1; if
     * that theme does not resolve, the previous activeColor stays. inactiveColor is the palette's
     * accent for activeColor, or activeColor itself without a theme. Transport buttons, title and
     * times take activeColor; shuffle and repeat take inactiveColor until updateShuffleIcon or
     * updateRepeatIcon retints them.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newColor = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this, theme));
                activeColor = newColor;
            }
        } else {
            activeColor = newColor;
        }

        inactiveColor = activeColor;
        int baseTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this, baseTheme), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * The format is "title (composer, artist, writer)", leaving out empty credits. Web links have
     * their URI appended. Example: title "A" with artist "B" gives "A (B)". With no title, the URI
     * alone is used. The result is wrapped in listening_to, unless it is empty.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // The composer and writer slots are filled from the item's album and year fields.
                // Example: title "A", empty album, artist "B" and year "C" give "A (B, C)".
                String composer = item.album;
                String artist = item.artist;
                String writer = item.year;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasWriter = writer != null && writer.length() > 0;
                if (hasComposer || hasArtist || hasWriter) {
                    text = title + " (";
                    if (hasComposer) {
                        text = text + composer;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }

                        if (hasWriter) {
                            text = text + ", " + writer;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasWriter) {
                            text = text + ", " + writer;
                        }
                    } else if (hasWriter) {
                        text = text + writer;
                    }

                    text = text + ")";
                } else {
                    text = title;
                }

                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    text = item.uri;
                }
            }
        }

        String formattedText = text.length() == 0 ? "" : getString(R.string.listening_to, text);
        return formattedText;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        String text = getString(resId);
        return text;
    }

    /**
     * True for a non-null URI that differs from lastHtml; it only compares and never stores into
     * lastHtml.
     */
    private boolean isNewHtml(String url) {
        boolean retVal = false;
        if (url != null && !url.equals(lastHtml)) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Looks the label up once and caches it.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Takes a stream status result for item. It clears the fetch state at once, then on the
     * handler removes the progress dialog, fills the info fields and shows dialog 2. With a
     * result, the title gains the stream's song title and the status text lists online state,
     * listeners, peak, maximum and bitrate; without one, only the item title and description
     * remain.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    // Drops the last info dialog, so the next one is built anew for the new track
    void stopUpdater() {
        removeDialog(2);
    }

    // The fetch is over: the info dialog takes the place of the progress one
    void showControls() {
        pendingTask = null;
        pendingItem = null;
    }

    // A new track's info is shown from its top
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Same lazy lookup and caching as setCurrentTime.
     */
    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }

    }

    /**
     * Records the text in statusText even when the view is missing, so the saved state and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Checks storage, playlist, index and item type before starting SetRingtoneService with the
     * item, its folder and the RingtoneManager type; each failed check shows its own toast. Live
     * streams cannot be set, and a ringtone cannot be set on a device without a voice radio.
     */
    private void setAsSound(int position, int soundType) {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        // Setting a sound needs external storage.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the type and row, then checks WRITE_EXTERNAL_STORAGE. Without it, the permission is
     * requested, after an explanation dialog when the system asks for a rationale, and
     * onRequestPermissionsResult completes the request. With it, the sound is set at once and the
     * pending pair is cleared.
     */
    private void handleTypePermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Anything other than positive drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(Audio475025.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The sound type doubles as the request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ringtoneType);
            }
        } else {
            // Types other than 1 to 3 set nothing.
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Stores the type and row and offers to open the system write-settings page for this package;
     * the return arrives in onActivityResult with code 50. Declining or cancelling clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
                        startActivityForResult(intent, 50);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one handler, which tells them apart by its which argument; cancelling the
     * dialog goes to cancelHandler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, buttonHandler).setNegativeButton(android.R.string.no, buttonHandler)
            .setOnCancelListener(cancelHandler).create().show();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has a playlist, the new one takes over the service's player state and,
        // where it can, its current track. If the service's list is neither equal to the old
        // playlist nor isSameAs the new one, the method returns and the service keeps its own
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 2 of its list. If item 2 is still the
                    // service's current item, index 2 carries over; if not, that current item is
                    // searched in the new list by item and then by URI, say found at 5. An index
                    // outside the new list leaves its current index alone.
                    int newIndex = activePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The player state is copied even when the service's list isEqualTo the old
                // playlist and no index was carried over.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the player bar and resumes the
     * blink when this playlist is paused. A non-empty service playlist that isSameAs this one
     * replaces the field, so list and service share one instance; a missing or empty one is
     * replaced by this playlist, and a non-empty different one stays. Pending auto-play then runs,
     * autoPlayTrack first, and the mode icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service and gives it its two file names; on disconnect, clears
     * the bound flag and cacheInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio475025_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking stops it
     * and leaves the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Copies the service position to the bar and label and reposts itself after 1000 ms while the
     * service plays. It stops once the service stops playing or onStop nulls seekBar. A -1
     * position sets progress -1, which the bar clamps to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Acts on service broadcasts only while the service plays this playlist and ignores them
     * otherwise. STATE_CHANGED updates the bar by state and redraws the list, POSITION_CHANGED
     * moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if (!"com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action)) {
                    if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            String posText = TimeFormatter.format(position);
                            setCurrentTime(posText);
                        }
                    } else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText != null && nowPlayingText.length() != 0) {
                            // Non-empty text arriving while the service is stopped blanks the
                            // title unless no_track is showing; empty or missing text shows
                            // no_track.
                            if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = getString(R.string.no_track);
                        }

                        setTrackTitle(nowPlayingText);
                    } else if (!"com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }

                } else {
                    // The STATE extra must name a PlayerState; valueOf throws
                    // IllegalArgumentException on an unknown name and NullPointerException when
                    // the extra is missing.
                    String state = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
                    intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    switch (playerState) {
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the title and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        // Stopped zeroes the time and the bar, and clears the title unless
                        // no_track is showing.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing already shows the pause button, with the service's now-playing
                        // text and a zeroed bar.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //nothing to do
            } else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action)) {
                //nothing to do
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist,
     * keep the saved shuffle and repeat modes over the ones it carries, sync it to the service and
     * redraw; LOADED also saves it, and EXPANDED stops the refresh animation. NOT_LOADED falls
     * back to expanding from resources, and an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean seamlessHandoff;
            Playlist.RepeatMode oldRepeatMode;
            Playlist.ShuffleMode oldShuffleMode;
            String action = intent.getAction();
            if ("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                seamlessHandoff = false;
                // The handoff test runs before the field is replaced: the service takes the new
                // list if it has none, or if its list isSameAs the old one.
                if (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist()).isSameAs(playlist))) {
                    seamlessHandoff = true;
                }

                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio475025_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (seamlessHandoff) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else {
                if ("com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    seamlessHandoff = false;
                    if (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist()).isSameAs(playlist))) {
                        seamlessHandoff = true;
                    }

                    oldRepeatMode = getRepeatMode();
                    oldShuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio475025_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = oldRepeatMode;
                        playlist.shuffleMode = oldShuffleMode;
                        syncServicePlaylist(playlist);
                        refreshRecyclerView();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (seamlessHandoff) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    stopRefreshAnimation();
                } else if (!"com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dev.app.talal.madah.Audio475025.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String errorStatus = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
                    if (errorStatus != null) {
                        // PlaylistStatus.valueOf throws on a name that matches none of its
                        // constants.
                        PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                        }
                    }
                }
            }

        }
    }
    /**
     * Reconciles the cache service's records with the playlist off the main thread. The activity
     * field must be set before execute, since the constructor leaves it null and doInBackground
     * dereferences it. The Boolean result tells onPostExecute whether to redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio475025 activity;

        PlaylistCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Cached files count as valid only on Wi-Fi, and queued downloads resume only when
                // online.
                boolean autoCacheEnabled = NetworkUtils.isWifi();
                boolean autoQueueEnabled = NetworkUtils.isOnline();
                if (this.activity.audioService != null) {
                    boolean activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is matched against an
                    // empty item.
                    AudioItem activeItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    for(int x = 0; x < itemCount && !this.isCancelled(); ++x) {
                        AudioItem item = this.activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveItem = item.matches(activeItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded record keeps its flag only on Wi-Fi with a
                                    // non-empty file name whose file exists; otherwise the flag is
                                    // cleared.
                                    if (!autoCacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!autoCacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }

                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isActiveItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and keeps its status otherwise.
                            if (activePlaylist && isActiveItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(url, newState);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run.
                    int itemCount = this.activity.playlist.size();

                    for(int x = 0; x < itemCount && !this.isCancelled(); ++x) {
                        AudioItem item = this.activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (autoCacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (autoCacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChangesObj = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!this.isCancelled() && hasChangesObj && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
