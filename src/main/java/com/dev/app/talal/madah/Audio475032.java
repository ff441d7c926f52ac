/*
 * Drives a screen that lists one playlist's audio tracks above a bar of transport controls, and
 * turns taps into commands for a bound AudioService, which does the actual playing. The playlist
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved in the background by Audio475032_PlaylistManager, which answers with local
 * broadcasts. Service state reaches the screen through AudioServiceReceiver broadcasts, the
 * service connection callback and a one-second progress poll, and updatePlaybackUi redraws the
 * controls from it. Shuffle and repeat modes are kept in shared preferences and pushed into both
 * the shown and the played playlist. A long-press menu per row offers track info through dialog 3
 * and then dialog 2, sharing, and ringtone setting behind a write-settings step and then a storage
 * permission step.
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

import com.dev.app.talal.madah.AudioService.PlayerState;
import com.dev.app.talal.madah.CacheItem.CacheState;
import com.dev.app.talal.madah.Playlist.PlaylistExpander;
import com.dev.app.talal.madah.Playlist.PlaylistSource;
import com.dev.app.talal.madah.Playlist.RepeatMode;
import com.dev.app.talal.madah.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio475032 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener {
	private static boolean initialized = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Last toolbar swatch from onToolbarSwatchReady, painted as the background of the controls
	 * bar.
	 */
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop;
	 * the null checks keep a second onStart from registering a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, saved across recreation and reset to 0 for
	 * each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2, written by showTrackInfo and saved in the instance state so the
	 * dialog can be rebuilt after recreation; null or empty sections are hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while dialog 3 is pending, and parcelled into
	 * the instance state so the fetch can start again after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch behind dialog 3; cancelled when that dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isDifferentFromLastBad: a live stream whose uri equals it gets a title-only
	 * dialog instead of a metadata fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes through the playlist manager rather than straight from
	 * resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected and refreshPlaylistView, which play track 0 when it is set
	 * and then clear it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Refresh action, kept only when needRefreshAction is set; startRefreshAnimation can only spin
	 * it once it exists.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner requested before the menu existed; onCreateOptionsMenu starts it once refreshItem
	 * is found, and it is saved across recreation.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; on recreation it makes onCreate reload the playlist with a max
	 * age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen; after onServiceConnected it may be the very instance the service
	 * plays, so cursor and mode changes reach both.
	 */
	private Playlist playlist;
	private CacheRequest cacheLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet fetched; onCreate fills it from AppNameHelper, and it is passed back to
	 * AppNameHelper.getName for share text.
	 */
	int defaultTint = -1;

	/**
	 * Text last put in the title view, kept so it survives recreation and can be compared with the
	 * no_track string.
	 */
	private String statusText;
	/**
	 * Request code 1, 2 or 3 of a ringtone action waiting on a permission, or -1 for none.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist position of the track waiting on a permission, or -1; it is passed as the
	 * position to setRingtoneOrSound.
	 */
	private int pendingRingtoneType = -1;

	private PlayerType streamMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tints for the control icons; applyThemeColors replaces both from the toolbar theme or from
	 * the accent swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected so onStart does not
	 * bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * While audioCacheService is null, most cache actions fall back to intents sent with
	 * startService.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Switches for the row menu actions; each one gates both adding the entry and acting on it.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to post dialog changes so they run after the current callback
	 * returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation read in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track to play once service and playlist are both ready, taken from the AutoPlayTrack extra;
	 * -1 means none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Bind callback for AudioService: takes the service object, redraws, and reconciles the
	 * service's playlist with the shown one before any pending play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			// The binder only carries a reference; the service object itself is taken from it.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Redraw first so the controls reflect whatever the service was already doing.
			updatePlaybackUi();

			// A paused service playing this list makes the elapsed time blink.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					(audioService.getPlayerState() == AudioService.PlayerState.Paused)) {

				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// The service has nothing to play: give it this list but leave it idle with
				// autoplay off.
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(playerPlaylist)) {
					playlist = playerPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
				}
				// A pending track index wins over pendingAutoPlay; both are cleared after one
				// attempt.
				if (pendingTrackIndex >= 0) {
					playTrackAt(pendingTrackIndex);
					pendingTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Icons follow the saved preferences rather than the service's modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Callback for the cache service; on connect it points the service at its cache data files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio475032_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Losing the cache service also drops the pending cache request.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view, so it flashes while playback is paused;
	 * stopTitleBlink ends it and leaves the view visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second: it reposts itself only while isPlaying is true, so the loop
	 * ends on its own when playback stops; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {

			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Plays the row at index: moves the local cursor, hands the playlist to the service and sends
	 * it a PLAY intent carrying the index; nothing is sent when the adapter has no item there or
	 * no service is bound yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Sending the command with startService, not only through the binding, keeps the
			// service running after onStop unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", index);

			startService(intent);

			// Dropping titleView makes updatePlaybackUi re-read the now-playing text from the
			// service.
			titleView = null;
			// If the binding is gone, bind again; onServiceConnected then redraws.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio475032_activity_title);
	}

	/**
	 * Yields "audio_event": "Audio" lowercased plus the suffix.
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

		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the controls bar buttons by view id; a null view or an unknown id does nothing.
	 */
	public void onClick(View view) {
		int id;

		if (view != null) {
			id = view.getId();

			if (id == R.id.play) {
				// Play resumes at the playlist's current index, or 0 without a playlist; nothing
				// happens until the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				return;
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getSavedRepeatMode();
				if (mode == RepeatMode.OFF) {
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
				} else if (mode == RepeatMode.ONE_TRACK) {
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
				} else if (mode == RepeatMode.ALL_TRACKS) {
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
				}
				return;
			}
		}
	}

	/**
	 * Context menu items carry the track position as their item id and the action as their group
	 * id, as set in onCreateItemContextMenu.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		// An item id of -1 carries no row position and goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent;

		// Groups 1 to 3 set the track as ringtone, notification or alarm sound; from API level M
		// writing system settings needs consent first, and the code 1, 2 or 3 is carried through
		// both permission steps.
		switch (groupId) {
		case 1:
			if (allowRingtone) {
				if (canWriteSettings()) {
					requestStoragePermissionForRingtone(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				return true;
			}
			return true;
		case 2:
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					requestStoragePermissionForRingtone(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				return true;
			}
			return true;
		case 3:
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					requestStoragePermissionForRingtone(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				return true;
			}
			return true;
		// Share builds a plain-text message for the row; when the item gives no text, it falls
		// back to a line naming the app.
		case 4:
			if (allowShare) {
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppNameHelper.getName
									(this, defaultTint));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			return true;
		// Hands the cache service a pending PLAY intent for this track along with the download
		// request, plus a nested pending LOAD intent for the playlist file; live streams and items
		// that are not cacheable are skipped.
		case 11:        // Stream with autoplay
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
				return true;
			}

			// Create a pending intent to issue the command to start playing
			// using the index of the selected track
			PendingIntent playIntent;
			// Each PendingIntent gets a fresh request code; with equal codes, intents that differ
			// only in extras would resolve to one PendingIntent and keep the first track's extras.
			int requestCode = IdGenerator.next();
			Playlist autoplayPlaylist = playlist;
			String trackTitle = audioItem.title;

			Intent playCallback = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null,
					this, AudioService.class);
			playCallback.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", position);
			playCallback.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);

			if (autoplayPlaylist != null) {
				playCallback.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", autoplayPlaylist.id);
			}
			playCallback.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX",
					Audio475032_PlaylistManager.getActionPrefix());
			if (trackTitle != null && !trackTitle.isEmpty()) {
				playCallback.putExtra("com.dev.app.talal.madah.extra.TITLE", trackTitle);
			}

			intent = Audio475032_PlaylistManager.createLoadIntent(this,
					"Audio475032_playlist.json");

			playCallback.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), intent, 0));

			playIntent = PendingIntent.getService(this, requestCode, playCallback, 0);
			if (playIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
					Toast.LENGTH_LONG).show();
				return true;
			}

			// A bound cache service is called directly; otherwise the same request goes out as a
			// DOWNLOAD intent, which starts the service.
			if (audioCacheService != null) {
				audioCacheService.download
						(audioItem.uri, false, true, playIntent);
			} else {
				intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
				intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", playIntent);
				startService(intent);
			}
			break;
		// Queues a download with no autoplay, using the same skip rules as case 11.
		case 12:        // Download
			if (playlist == null) {
				return true;
			}
			audioItem = playlist.getItem(position);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.queueDownload(audioItem.uri);
				return true;
			}

			intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
			intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		// Cancelling needs the bound cache service; there is no intent fallback here.
		case 13:        // Cancel download
			if (playlist == null || audioCacheService == null) {
				return true;
			}
			audioItem = playlist.getItem(position);
			if (audioItem == null) {
				return true;
			}
			audioCacheService.cancelDownload(audioItem.uri);
			return true;
		// Both fall through to playTrackAt, and break leads to the shared ending below.
		case 14:        // Play
		case 15:        // Resume
			playTrackAt(position);
			break;
		// Pause and stop act only when the row is the current track of the list the service is
		// playing; otherwise the menu item is consumed with no effect.
		case 16:        // Pause
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		case 17:        // Stop
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		// For the playing row it seeks to 0 and clears the saved cache progress; for any other row
		// only the saved progress is cleared, which needs the cache service; rows are redrawn
		// after either.
		case 18:        // Reset playback position to the beginning
			if (audioService != null && playlist != null) {
				boolean needsNotify = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					needsNotify = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					needsNotify = true;
				}
				if (needsNotify) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		// Deletes through the bound cache service or, when unbound, through a DELETE intent.
		case 19: // Delete cached version
			if (playlist == null) {
				return true;
			}
			audioItem = playlist.getItem(position);
			if (audioItem == null) {
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(audioItem.uri);
				return true;
			}

			intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", audioItem.uri);
			startService(intent);
			return true;
		// Records the row and opens progress dialog 3, whose onPrepareDialog starts the fetch.
		case 6: // Show track info
			if (playlist == null) {
				return true;
			}
			audioItem = playlist.getItem(position);
			if (audioItem == null) {
				return true;
			}
			audioItem.type.isLiveStream();
			gettingTrackInfo = audioItem;
			showDialog(3);
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Reached only by break, from cases 11, 14 and 15.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Wires the controls, restores dialog and refresh state, then gets a playlist: straight from
	 * resources when it cannot expand, otherwise through the playlist manager, whose broadcast
	 * fills the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio475032_activity_title);

		// Inflates the controls into the stub; NO_ID leaves the inflated root's own id in place,
		// and if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// trackList is used without null checks in many methods, so the layout must supply
		// R.id.recycler.
		trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

		if (defaultTint == -1) {
			defaultTint = AppNameHelper.getDefaultIndex(this);
		}

		// isRestarted turns true when the info dialog was open or a fetch was under way, and it
		// forces a playlist load with max age 0 below.
		boolean isRestarted = false;
		if (savedInstanceState != null) {
			isRestarted = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isRestarted;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				isRestarted = true;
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

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack selects a track to play once everything is ready; -1 when absent.
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When no load is already running, the source is chosen now; an expandable list is loaded
		// from file with a max age of 0 when restarted, or 86400000 ms, that is 24 hours,
		// otherwise.
		if (!Audio475032_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio475032_track_types, R.array.Audio475032_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || isRestarted ? 0 : 86400000L);
			} else {
				// Non-expandable: the playlist is built at once from the resource arrays with the
				// saved modes, and its id is the class name.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Audio475032/playlist_905366_532887_475032";
				PlaylistExpander resources = expander.withResources(this,
						R.array.Audio475032_track_files,
						R.array.Audio475032_track_titles,
						R.array.Audio475032_track_descriptions,
						R.array.Audio475032_track_types);
				resources.source = PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getSavedShuffleMode();
				resources.repeatMode = getSavedRepeatMode();
				resources.id = getClass().getName();
				playlist = resources.build();

				refreshPlaylistView();
			}
		} else {
			// A load is already running: expandability is recomputed only on a fresh start, and
			// the spinner resumes if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio475032_track_types, R.array.Audio475032_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio475032_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService
				(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress dialog shown during the fetch;
	 * both reset their state when closed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).
				inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this).
				setIcon(R.drawable.ic_info_black_24dp).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
						                    int whichButton) {
							showingTrackInfo = false;
						}
					}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling dialog 3 stops the fetch and removes the dialog, so the next showDialog
			// builds and prepares it anew.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share action is forced into the toolbar; the refresh action is kept only for expandable
	 * playlists and spins at once if a spinner was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the long-press menu for one row, with the position as item id and the action as group
	 * id; a missing playlist or invalid position gives an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with phone service.
		if (allowRingtone && hasPhoneService()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (allowNotificationSound) {
			menu.add(2, position, Menu.NONE,
				R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true; the rest go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = false;

		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			// Share text comes from the service when it is prepared (title plus a remote uri),
			// else from the playlist's current item, else from a line naming the app.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppNameHelper.getName(this, defaultTint));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				RepeatMode mode = RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				RepeatMode mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				RepeatMode mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			// Refresh saves the scroll position, then rebuilds the list in the background.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row and playback state are saved on every pause so refreshPlaylistView can
		// restore the row.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, hiding the heading, divider and text of each empty
	 * section; for dialog 3 it starts the fetch whose callback later swaps in dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById
						(R.id.title_text);
				if (textView != null) {
					// Falls back to track_has_no_title when the title is null or empty.
					textView.setText(trackInfoTitle != null &&
						trackInfoTitle.length() > 0 ? trackInfoTitle : getString
							(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is restored through a post so it runs after layout, when the
						// text's height is known.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById
							(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {

			// Live streams query stream metadata unless their uri matches lastBadHtml, in which
			// case only the title is shown; other items read tags from an asset descriptor or from
			// the stream uri.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						gettingTrackInfo = item;
						Audio475032_InfoLoadCallback listener = new Audio475032_InfoLoadCallback(this, item);
						InfoLoadTask shoutcastTask = new InfoLoadTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						handler.post(new Audio475032_TitleOnlyInfo(this, item));
					}
				} else {
					gettingTrackInfo = item;
					Audio475032_AudioInfoCallback listener = new Audio475032_AudioInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						AssetFileDescriptor asset;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder when it has one:
							// folder "a" and uri "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							asset = getAssets().openFd(uri);

							assetTask.execute(new AssetFileDescriptor[]{asset});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audio475032_InfoFailure(this));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No track is recorded: dialog 3 is removed on the next loop, not while it is
				// being shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getSavedShuffleMode();
				int shuffleItemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(shuffleItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage requests from requestStoragePermissionForRingtone; on grant
	 * they set the pending track as ringtone, notification or alarm sound, and the pending state
	 * is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Back from stopped: an expandable list is re-read by the manager's saved status, expanded
	 * again if EXPANDED or reloaded with a 24-hour max age if SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio475032_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called for configuration changes, so retainingInstance marks a recreation in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog texts, scroll offset, refresh flags and title; the keys must match those
	 * read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady",
			refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service unless bound or binding, registers the three broadcast receivers
	 * once, and redraws the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not already running.
			Intent intent = new Intent("com.dev.app.talal.madah.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.talal.madah.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.talal.madah.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.talal.madah.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless a save is already under way, then releases the binding,
	 * receivers and cached views so onStart can set them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean isSaving = Audio475032_PlaylistManager.isSaving(this);
			if (!isSaving) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views will be reacquired in onStart
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * -1 means no swatch; then only the icons are retinted from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service plays this activity's
	 * list; other broadcasts are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
				intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
				PlayerState state = PlayerState.valueOf(stateName);
				// Preparing resets the bar and title; Playing redraws fully; Paused starts the
				// blink; Stopped resets to 0:00 and clears a real title; the rows are redrawn
				// after each state.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, new text replaces only an unset or
				// no_track title, and a real title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlayerState() == PlayerState.Stopped) {
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
						} else {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager: adopts a loaded or expanded list, or asks for an expansion
	 * when nothing could be loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// plays the one shown until now.
				boolean isSamePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 	audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode savedRepeatMode = getSavedRepeatMode();
				ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio475032_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Saved modes override whatever the loaded list carried.
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A loaded list is written back; the expanded one is not, since the EXPAND
					// request already asks the manager to save after expanding.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() &&
							(audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No stored list: build it from resources in the background.
				expandPlaylist();
			} else if ("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isSamePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 	audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode savedRepeatMode = getSavedRepeatMode();
				ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio475032_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dev.app.talal.madah.Audio475032.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra(
					"com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only an expansion error stops the spinner; load and save errors change
					// nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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

			if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the loaded playlist to the audio service, carrying over the current track when it matches
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service's list fails isEqualTo against ours and is not isSameAs the new
				// one, the service is left untouched; otherwise its current track is located in
				// the new list by the old index if that still points at the playing item, else by
				// item, else by uri.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int oldPlaylistIndex = oldPlaylist.getCurrentIndex();
					if (oldPlaylistIndex == -1 || !AudioItem.areSame
							(oldPlaylist.getItem(oldPlaylistIndex),
							audioService.getCurrentItem())) {
						AudioItem oldPlaylistItem = audioService.getCurrentItem();
						if (oldPlaylistItem != null) {
							oldPlaylistIndex = newPlaylist.indexOf(oldPlaylistItem);
							if (oldPlaylistIndex == -1) {
								oldPlaylistIndex = newPlaylist.
										indexOfUri(oldPlaylistItem.uri);
							}
						} else {
							oldPlaylistIndex = -1;
						}
					}
					// Example: the service plays old index 3, which sits at 5 in the new list; the
					// lookup by item finds 5, so the new cursor becomes 5; a track not found
					// leaves -1 and the cursor as it was.
					if (newPlaylist.isValidIndex(oldPlaylistIndex)) {
						newPlaylist.setCurrentIndex(oldPlaylistIndex);
					}
				}
				// The new list takes the service's player state so its rows show it.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds the share line: the title with artist, album and year in brackets, then the uri for
	 * remote items, or the uri alone without a title; title "Song", artist "Band", album "Live"
	 * gives "Song (Band, Live)"; returns an empty string when there is nothing, else wraps it in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String url = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				url = title;
				if (audioItem.isRemote()) {
					if (url.length() > 0) {
						url += " ";
					}
					url += audioItem.uri;
				}
			} else {
				String itemUrl = audioItem.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					url = audioItem.uri;
				}
			}
		}
		return url.length() == 0 ? "" : getString(R.string.listening_to, url);
	}

	/**
	 * Second permission step: without external-storage write access it asks for it, after a
	 * rationale dialog when the system wants one, and onRequestPermissionsResult finishes; with
	 * access it sets the sound at once and clears the pending state.
	 */
	private void requestStoragePermissionForRingtone(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
						                    int whichButton) {
							switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermissionRequest holds requestCode, so the result comes
								// back under 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio475032.this,
									new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							}
							break;
							default: {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Sends the track to SetRingtoneService as the given RingtoneManager type after checking that
	 * external storage is mounted, the position is valid and the item is not a live stream;
	 * devices without phone service can still set notification and alarm sounds.
	 */
	private void setRingtoneOrSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {

					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks the active tint from the accent swatch, or from the toolbar palette's contrast colour
	 * when the swatch is -1, and the inactive tint from the palette's accent; shuffle and repeat
	 * get the inactive one, the other controls the active one.
	 */
	private void applyThemeColors(int accentSwatch) {

		if (accentSwatch == -1) {
			int menuThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (menuThemeResId != 0) {
				int[] themedContext = ThemeUtils.getPalette(this, menuThemeResId);
				activeColor = ThemeUtils.getContrastColor(themedContext);
			}
		} else {
			activeColor = accentSwatch;
		}
		// If the toolbar theme cannot be resolved, the inactive tint stays equal to the active
		// one.
		inactiveColor = activeColor;

		int menuThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (menuThemeResId != 0) {
			int[] themedContext = ThemeUtils.getPalette(this, menuThemeResId);
			inactiveColor = ThemeUtils.getAccentColor(themedContext, activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Asks the manager to load the stored playlist file, passing maxAge as the age limit in
	 * milliseconds; the answer arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dev.app.talal.madah.Audio475032.PlaylistManager.action.LOAD", null,
			this, Audio475032_PlaylistManager.class);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
			"Audio475032_playlist.json");
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is published to the manager before the SAVE intent, which carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.talal.madah.Audio475032.PlaylistManager.action.SAVE", null,
			this, Audio475032_PlaylistManager.class);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
			"Audio475032_playlist.json");
		Audio475032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Takes the fetched metadata, clears the fetch state, then on the main thread swaps dialog 3
	 * for dialog 2; with a result, the stream's song title is added under the track title and the
	 * listener and bitrate figures fill the stream section, while artist, album and year are
	 * blanked.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {

		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					if (result == null || result == LoadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						// A track titled "Track" with song title "Song" gives "Track", two line
						// separators, then "Song".
						trackInfoTitle = result.getSongTitle().length() > 0 ?
							(item.title + eol + eol + result.getSongTitle()) : item.title;

						trackInfoShoutcast = getString(result.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) + eol +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) + eol +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	// Drops the last info dialog, so the next one is built anew for the new track
	void hideTrackInfo() {
		removeDialog(2);
	}

	// The fetch is over: the info dialog takes the place of the progress one
	void showTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	// A new track's info is shown from its top
	void freezeCurrentView() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for a non-null url that differs from lastBadHtml.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Checks for the file at the cache service's path for that name; false without a bound cache
	 * service or for an empty name.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The time views are looked up on first use and cached in fields.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Starts a background expansion of the resource arrays into a playlist, seeded with a base
	 * playlist carrying the saved modes and the class-name id; the manager saves the result and
	 * sends PLAYLIST_EXPANDED, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.talal.madah.Audio475032.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio475032_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Audio475032/playlist_905366_532887_475032";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio475032_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio475032_track_files);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio475032_track_titles);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio475032_track_descriptions);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio475032_track_types);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME",
				"Audio475032_playlist.json");
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list view, creating the adapter once, restores the saved scroll
	 * row, then honours a pending track or autoplay.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio475032));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean isSamePlaylist;

			if (pendingTrackIndex >= 0) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another list, so playback
				// in progress is not interrupted; the pending request is cleared either way.
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Modes live in this named file, while scroll and playback state use the activity's own
	 * getPreferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, OFF when none is stored; valueOf throws on a name that is not a
	 * RepeatMode, and the playlist, service and OFF fallbacks apply only when no mode was read.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			result = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result =  audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same scheme as getSavedRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
	 * default.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			result = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode
				.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result =  audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * SEQUENTIAL draws the plain icon with the inactive tint; SHUFFLE keeps the icon and tints it
	 * active.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			boolean shuffleOn;
			switch (mode) {
			case SEQUENTIAL:
				shuffleOn = false;
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				shuffleOn = true;
				break;
			default:
				shuffleOn = false;
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			image.setColorFilter(shuffleOn ? activeColor : inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our playlist and the service's, stores it and may show a toast; turning
	 * shuffle on reshuffles our list, and the service's list is shuffled separately only when we
	 * have none or hasSameTracks reports a difference.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = null;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !playerPlaylist.hasSameTracks(playlist)) {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before
				// getSavedShuffleMode runs again.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
	 * plain icon ending with the active tint.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			boolean repeatOn;
			switch (mode) {
			case OFF:
				repeatOn = false;
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				repeatOn = true;
				image.setImageDrawable(getResources().getDrawable(R.drawable
					.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				repeatOn = true;
				image.setImageDrawable(getResources().getDrawable(R.drawable
						.ic_repeat_black_24dp));

				image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				break;
			default:
				repeatOn = false;
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			image.setColorFilter(repeatOn ? activeColor : inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the playlist field is set directly; it is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
	 * current index.
	 */
	private void savePlaybackState() {
		if (listLayoutManager != null) {
			int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * Without the menu item yet, only the request is recorded for onCreateOptionsMenu to act on.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);

			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * True only with a bound service whose list isSameAs the shown one; most UI updates are gated
	 * on it.
	 */
	private boolean isPlayingCurrentPlaylist() {

		boolean result = audioService != null &&
				playlist != null && playlist.isSameAs(audioService.getPlaylist());

		return result;
	}

	/**
	 * One Toast is reused, so quick taps update its text instead of queueing a toast per tap.
	 */
	private void showToast(String message) {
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
	 * Yes and No share one listener, which branches on the button pressed.
	 */
	private void showPermissionDialog(String message,
	                                  final DialogInterface.OnClickListener listener,
	                                  final DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.yes, listener).
			setNegativeButton(android.R.string.no, listener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Below API level M the setting needs no consent, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * First permission step: records the pending action, then offers to open the system
	 * write-settings screen for this package; onActivityResult picks up under code 50, and No or
	 * cancel drops the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {

		pendingPermissionRequest = requestCode;
		pendingRingtoneType = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
						startActivityForResult(intent, 50);
					}
					break;
					default: {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * After the write-settings screen, moves on to the storage step when the permission is now
	 * granted and an action is pending, else forgets the action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {

					requestStoragePermissionForRingtone(pendingPermissionRequest,
							pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts as having phone service when there is no TelephonyManager or its phone type is not
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void stopTitleBlink() {
		// Does nothing before currentTimeView has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the bar: with the service playing this list it sets max, position, total time and
	 * title from it and starts the poll; otherwise it disables the bar, shows 0:00 and no_track
	 * and redraws the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is re-read when the view was dropped or the title is unset or
					// no_track, so a real title already shown stays.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					position = audioService.getDuration();
					positionText = position != -1 ?
						TimeFormatter.format(position) : "0:00";
					setTotalTimeText(positionText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar bar) {
					}
					public void onStartTrackingTouch(SeekBar bar) {
					}
					public void onProgressChanged(SeekBar bar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while this list is the one playing;
						// programmatic setProgress calls are ignored here.
						if (fromUser) {
							if (audioService != null) {

								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, with pause only while this list is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean playSelected = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playSelected) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playSelected) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with files on disk and
	 * with the service's state; onPostExecute redraws the rows if any record changed, and
	 * cancellation stops the loop between items.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio475032 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean isWifi = NetworkUtils.isWifi();
                final boolean canDownload = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    final boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int N = activity.playlist.size();

                    for (int i = 0; i < N && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isSameTrack = audioItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An item marked downloaded keeps the mark only when isWifi is
                                // true and its file exists; otherwise the mark is cleared.
                                if (cacheItem.downloaded) {
                                    // Cached item
                                    boolean keepCached = false;
                                    if (isWifi) {
                                        keepCached = activity.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (!keepCached) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Downloaded file
                                    boolean fileExists = false;
                                    // A DOWNLOADED state becomes the downloaded mark when the file
                                    // is found under the same Wi-Fi condition, else NONE.
                                    if (isWifi) {
                                        fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus
                                                (url, CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued items are queued again when online; rows left PLAYING or
                                // STREAMING that are not the service's current track become
                                // STOPPED.
                                if (canDownload && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isSameTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves its record unchanged.
                            if (isPlayingCurrentPlaylist && isSameTrack) {
                                CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ?
                                            CacheState.STREAMING : CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, cacheState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run.
                    int N = activity.playlist.size();

                    for (int i = 0; i < N && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Cached item
                                    boolean keepCached = false;
                                    if (isWifi) {
                                        keepCached = activity.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (!keepCached) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Downloaded file
                                    boolean fileExists = false;
                                    if (isWifi) {
                                        fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus
                                                (url, CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed result read by onPostExecute.
            return new Boolean(needsUpdate);
        }
    
	    @Override
	    protected void onPostExecute(Object result) {
	        Boolean needsUpdate = (Boolean)result;
	
	        // Skipped when cancelled or when nothing changed.
	        if (!isCancelled() && needsUpdate) {
	
	            if (activity.trackList != null) {
	
	                RecyclerView.Adapter adapter =  activity.trackList.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }

	    @Override
	    protected void onCancelled() {
	    }
	}
}
