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

import com.dev.app.talal.madah.CacheItem.CacheState;
import com.dev.app.talal.madah.Playlist.RepeatMode;
import com.dev.app.talal.madah.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons, as the track-tap listener and as the
 * per-row context menu builder of PlaylistAdapter.
 */
public class Audio475024 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener
{


	/** Static Fields */
	private static boolean defaultFlag = true;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	
	/** Member Fields */
	private int toolbarColor;

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; several
	 * branches compare it with the no_track string to decide whether a title may be replaced, and
	 * it is saved in the instance state.
	 */
	private String statusText;

	/**
	 * The trackInfo strings feed the info dialog in onPrepareDialog; showTrackInfo fills them from
	 * a fetch result (artist, album and year are set empty there) and onCreate restores them from
	 * the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	/**
	 * Receiver fields are non-null only while registered; onStart registers a receiver only when
	 * its field is null, and onStop unregisters it and nulls the field, so each receiver is
	 * registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Index passed to AppNameHelper for the fallback share text; onCreate replaces the -1 start
	 * value with the helper's default.
	 */
	int nameIndex = -1;

	/**
	 * The pending request survives the permission dialog, the system settings screen and the
	 * permission callback; -1 in either field means nothing is pending, and every exit path resets
	 * both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackPosition = -1;

	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	private int activeColor = ~(1 << 29);
	private int inactiveColor = ~(1 << 29);
	
	/**
	 * serviceBindRequested is set as soon as bindService is called and serviceBound only once the
	 * connection arrives; onStop unbinds when either is set, which also covers a bind that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blinker tick, so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread; the
	 * track info results reach the dialogs through it.
	 */
	private final Handler handler = new Handler();

	// The screen rotation when the activity was created
	private int displayRotation = -1;
	
	// The track to automatically start playing once the playlist and service are ready
	private int autoPlayTrack = -1;
	
	/**
	 * Scroll offset of the info dialog's description; captured in onSaveInstanceState only while
	 * the dialog shows, and reset to 0 whenever new info is built.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; a non-null value makes onPrepareDialog start a fetch for
	 * the progress dialog, and when restored from the saved state it makes onCreate load the
	 * playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	// A URL with bad data. Don't try to fetch an info for it again.
	volatile String lastBadUrl;

	/**
	 * Once bound, the service's playlist is reconciled with the displayed one: an empty service
	 * receives ours, a service holding the same playlist has its object adopted, and a service
	 * playing something else is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the reference it yields is checked for
			// null before the reconciliation below uses it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the reconciliation so they show the service's
			// current state at once.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) 
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service without tracks gets the displayed playlist from index 0 with autoplay
				// off, so the hand-over itself does not start playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// If the service holds a different playlist, nothing is handed over, and
					// isPlayingThisPlaylist stays false for this screen.
					if (playlist.isSameAs(servicePlaylist))
					{
						// The service already holds the same playlist, so the activity uses the service's copy.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A track from the launching intent's "AutoPlayTrack" extra wins over the plain
				// autoplay flag; both are cleared afterwards so the play happens once.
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

			// The shuffle and repeat indicators are redrawn from the saved preferences, not from
			// the service.
			updateIndicatorsFromState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * When the cache service connects, it is pointed at its current data file and asked to preload
	 * this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio475024_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			audioCacheBound = false;
			// The holder is dropped together with the binding.
			audioCacheHolder = null;
		}
	};

	// Toggles the current time view on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The label's visibility follows blinkVisible and the flag is then flipped, so
				// consecutive ticks alternate between shown and hidden.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Pushes the service's position into the seek bar and current-time label, then reposts itself
	 * every 1000 ms only while the service reports playing, so it stops on its own after a pause
	 * or stop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				// A position of -1 means the service has none; the label then reads "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Handles broadcasts from the playback service, but only while the service holds this screen's
	 * playlist; broadcasts about any other playlist are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
				intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlayerState constant, since
				// Enum.valueOf throws on null or on an unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				// For example, Paused shows the play button and starts blinking the time label,
				// while Preparing shows the pause button, sets the now-playing text and zeroes the
				// seek bar and label.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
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
						break;
					case Stopped:

						// onStop sets seekBar to null, so it may have to be looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked on stop unless it already reads the no_track text,
						// which is then kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every row is rebound after a state change, so the list reflects the new player
				// state.
				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position value drives both the seek bar and the formatted label,
					// with 0 when the extra is absent.
					int position = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string; a real title arriving while the
				// service is stopped is blanked instead, unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if (!"com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dev.app.talal.madah.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies the results that the playlist manager service broadcasts after loading, expanding or
	 * failing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced: it is true when the service has
				// no playlist or holds the one about to be replaced, which is why it must come
				// first.
				boolean isServicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read from preferences so the user's current choice overrides
				// whatever the loaded file stored.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio475024_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Initialize these explicitly since they correspond directly with UI
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist compares against the playlist field, which already
					// refers to the new playlist at this point.
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateIndicatorsFromState();

					// A loaded playlist is written straight back, so the file carries the current
					// shuffle and repeat modes.
					savePlaylist();
					
					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist file exists
				expandPlaylist();
			} else if ("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering as for a loaded playlist: the service test must run before the
				// field is replaced.
				boolean isServicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio475024_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Initialize these explicitly since they correspond directly with UI
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateIndicatorsFromState();
					
					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner stops after an expansion even when no new playlist was
				// published.
				stopRefreshAnimation();
			} else if (!"com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws; only a
				// failed expansion changes the UI, by stopping the spinner.
				final String statusName = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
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
			final String action = intent.getAction();

			if (!"com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				"com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache service's per-track states in line with the files on disk, the network and
	 * the player in the background, then redraws the list only if any state changed; activity must
	 * be set before execute, since doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean>
	{
		Audio475024 activity;
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Void[] notUsed)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Network status is sampled once per run and applied to every track.
				boolean wifiAvailable = NetworkUtils.isWifi();
				boolean networkAvailable = NetworkUtils.isOnline();

				// Go down the playlist and bring each cached item's state up to date.

				if (activity.audioService != null)
				{
					// Now-playing matching only applies when the service is playing this playlist;
					// otherwise the empty item stands in for the current track.
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop checks isCancelled on each step, so cancelling the task in onStop
					// ends the scan early.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null)
						{
							String url = playlistItem.uri;
							boolean sameTrack = playlistItem.matches(nowPlaying);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.downloaded)
								{
									// The downloaded flag is kept only when Wi-Fi is up and the
									// cached file exists; for example, a downloaded track whose
									// file is present while Wi-Fi is off has its flag cleared.
									boolean downloaded = (wifiAvailable && activity.cachedFileExists(cacheItem.fileName));

									if (!downloaded)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean downloaded = (wifiAvailable && activity.cachedFileExists(cacheItem.fileName));

									if (downloaded)
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state; 

								// If we have network access, try to continue the download(s)
								if (networkAvailable && state == CacheState.QUEUED)
								{
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(playlistItem.uri);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									// Only mark the item as stopped if it isn't the "now playing" item
									if (!isPlaying || !sameTrack)
									{
										activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The track the service is on receives its live state, STREAMING or
							// PLAYING while playing and PAUSED while paused; in any other player
							// state its entry is left unchanged.
							if (isPlaying && sameTrack)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemStatus(url, (activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING));
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}

							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null)
						{
							String url = playlistItem.uri;

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.downloaded)
								{
									boolean downloaded = (wifiAvailable && activity.cachedFileExists(cacheItem.fileName));

									if (!downloaded)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean downloaded = (wifiAvailable && activity.cachedFileExists(cacheItem.fileName));

									if (downloaded)
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task must not touch the views, since onStop cancels it while the
			// activity is stopping.
			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.trackList != null)
					{
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate; later methods call trackList.getAdapter() without a null check, so they
	 * rely on onCreate having run.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;

	// This is set if the current playlist can be expanded
	private boolean playlistExpandable;

	// This is set if the first track should be played once the playlist is ready
	private boolean autoPlayPending;

	// Set while a configuration change is in progress
	private boolean configChangePending;

	/**
	 * Non-null only while the options menu keeps its refresh item; the spinner is driven through
	 * its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Marks a spinner start requested before the menu item existed; onCreateOptionsMenu starts it
	 * once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needsRefresh;

	// The currently displayed playlist
	private Playlist playlist;

	/** Player State */
	private AudioService audioService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest audioCacheHolder;

	/** Player Views */
	private SeekBar seekBar;
	/**
	 * The view fields are looked up lazily on first use; onStop clears titleView and seekBar, so
	 * they are found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Dialogs */
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;



	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio475024_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Negative positions are dropped before anything is played.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the group id and the track position in the item id, for
	 * onContextItemSelected to decode: setting track 4 as a ringtone, for example, is group 1 with
	 * id 4.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				// When the row has no item, the sound and share entries are still offered under a
				// generic title.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a device with telephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Builds "title (album, artist, year)" using only the non-empty parts, appends the URI for
	 * remote items and wraps the result in the listening_to string; for example title "Song",
	 * empty album, artist "A", year "1999" gives "Song (A, 1999)". An item without a title falls
	 * back to its URI alone, and an empty result returns "".
	 */
	private String getListeningText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;

							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}

		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	// The request type is the context menu group: 1 ringtone, 2 notification, 3 alarm
	private void setSoundWithPermission(int type, int trackIndex) {
		// The pending request is stored first, because the dialog listener and the permission
		// callback read it later.
		pendingRequestType = type;
		pendingTrackPosition = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// With storage permission already granted, the sound is set at once and the pending
		// request is cleared.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestType (1 to 3) doubles as the permission request code,
							// so onRequestPermissionsResult can tell which sound type was asked
							// for.
							ActivityCompat.requestPermissions(Audio475024.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackPosition = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackPosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		} else {
			switch (type) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read this screen's JSON playlist, passing the age limit
	 * through; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dev.app.talal.madah.Audio475024.PlaylistManager.action.LOAD", null, this, Audio475024_PlaylistManager.class);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475024_playlist.json");
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives a fetch result, clears the task references and posts the display step to the
	 * handler, which swaps the progress dialog (3) for the info dialog (2).
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		// Post a message to display the result
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String trackInfoShoutcast;
					String trackInfoTitle;

					// A null result, or the LoadResult.empty() object compared by identity, leaves
					// only the item's title and no stream block.
					if (result != null && result != LoadResult.empty()) {
						String lineSep = System.getProperty("line.separator");

						String nowPlaying = result.getSongTitle();

						if (nowPlaying.length() > 0) {
							// With a song title in the result, the dialog title becomes the item
							// title, a blank line and the song title.
							trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero online value selects the online status string; the listener
						// counts and bitrate follow, one per line.
						int statusStringId = (result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						trackInfoShoutcast = getString(statusStringId) + lineSep + 
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep + 
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + 
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep + 
							getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					Audio475024.this.trackInfoTitle = trackInfoTitle;
					Audio475024.this.trackInfoShoutcast = trackInfoShoutcast;
					Audio475024.this.trackInfoArtist = "";
					Audio475024.this.trackInfoAlbum = "";
					Audio475024.this.trackInfoYear = "";
					Audio475024.this.trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
					// dialog only when it is true.
					showDialog(2);

					isNewUrl(item.uri);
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
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// A new track's info is shown from its top
	void setTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Returns false for null and for the URL stored in lastBadUrl; onPrepareDialog then shows the
	 * title alone instead of fetching.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file at the
	 * service's cache path exists.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	// Copies state from the service's playlist into a newly loaded one and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// Callers set the playlist field to the new playlist before calling, so this
				// compares the service's playlist with the new one; when they are not equal and
				// not the same playlist either, the service keeps what it has.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// If the playlist was shuffled, regenerating it will 
					// randomize it, so we should find the current track by item or URL
					int index = servicePlaylist.getCurrentIndex();

					// If the service's index is unset or no longer points at the item it is
					// playing, the item is looked up in the new playlist, first by item and then
					// by URI; for example, a track at service index 3 that sits at position 7 in
					// the new order gives 7.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							index = newPlaylist.indexOf(item);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index still at -1 leaves the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied whenever the service had a playlist, so the new
				// object reports the same paused or playing state.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * SHUFFLE tints the indicator in the active color, SEQUENTIAL resets the icon and uses the
	 * inactive color, and any other value resets the icon, tints it inactive and returns early.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator == null) {
			return;
		}

		int colorRes;

		switch (shuffleMode) {
			case SHUFFLE:
				colorRes = activeColor;
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorRes = inactiveColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		shuffleIndicator.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the displayed playlist and to the service's playlist, shuffling either
	 * one on SHUFFLE, redraws the indicator, stores the mode under "PLAYLIST_MODE" and shows the
	 * optional message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when there is no displayed playlist or
				// it does not have the same tracks as the displayed one.
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following getShuffleMode already reads the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator == null) {
			return;
		}

		int colorRes;

		// The color chosen in the switch is applied after it at the end of the method, so it
		// replaces any filter set inside a case.
		switch (repeatMode) {
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorRes = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				colorRes = activeColor;
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorRes = inactiveColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatIndicator.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on the service and on the displayed playlist, redraws the indicator and stores
	 * the mode under "REPEAT_MODE".
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// outside taps go to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this screen's playlist; exactly one of the two
		// buttons is visible afterwards.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Used when the app may not change system settings: a positive answer opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult checks
	 * before resuming the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackPosition = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestType = -1;
					pendingTrackPosition = -1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackPosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Empty or null messages are ignored.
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

	// A color of -1 means the color is taken from the toolbar theme
	private void applyThemeColors(int color) {
		// With -1 and no toolbar theme found, activeColor keeps its previous value.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

			if (themeRes != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPalette(this, themeRes));
			}
		} else {
			activeColor = color;
		}

		// The inactive color starts equal to the active one and is replaced by the palette's
		// accent when a toolbar theme resolves.
		inactiveColor = activeColor;

		int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getPalette(this, themeRes), activeColor);
		}

		ImageView imageView;

		if ((imageView = ((ImageView) findViewById(R.id.play))) != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = ((ImageView) findViewById(R.id.pause))) != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		if ((textView = ((TextView) findViewById(R.id.track_title))) != null) {
			textView.setTextColor(activeColor);
		}
		if ((textView = ((TextView) findViewById(R.id.time_current))) != null) {
			textView.setTextColor(activeColor);
		}
		if ((imageView = ((ImageView) findViewById(R.id.prev))) != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = ((ImageView) findViewById(R.id.next))) != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start in the inactive color; updateIndicatorsFromState
		// later switches the active mode to the active color.
		if ((imageView = ((ImageView) findViewById(R.id.indicator_shuffle))) != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = ((ImageView) findViewById(R.id.indicator_repeat))) != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if ((textView = ((TextView) findViewById(R.id.time_total))) != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has telephony; the first
	 * failure shows a toast, otherwise SetRingtoneService receives the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
					else
					{
						// getSoundTypeName throws for unknown types, but the types passed here are
						// RingtoneManager constants.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the displayed playlist to the index, then, only when the adapter has an item there and
	 * a service exists, hands the playlist over and sends a play intent for that index; without a
	 * service only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", index);
				startService(intent);

				// The title view is dropped so the next setTrackTitle looks it up again.
				titleView = null;

				if (serviceBound)
				{
					refreshPlaybackUi();
				}
				else
				{
					serviceBindRequested = true;
					// Binding with the play intent also sets serviceBindRequested, so onStop
					// unbinds even if the connection has not arrived.
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}

		// Any type other than alarm, ringtone or notification throws IllegalArgumentException.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void setTrackTitle(String status) {
		statusText = status;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(status);
		}
	}

	// The expansion of the playlist is slow, so we do it using a service
	private void expandPlaylist()
	{
		// The current playlist is published to the manager before the service starts, together
		// with the resource ids of the track arrays; SAVE_AFTER_EXPANDING makes the result be
		// saved, and it returns as PLAYLIST_EXPANDED, whose handler stops the spinner started
		// here.
		Intent intent = new Intent("com.dev.app.talal.madah.Audio475024.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475024_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); 

		expander.name = "Audio475024/playlist_905366_532887_475024";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();

		Audio475024_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475024_track_files);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475024_track_titles);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475024_track_descriptions);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475024_track_types);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475024_playlist.json");
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps the playlist in, restores the scroll position
	 * saved under "listIndex" by savePlaybackState, then runs any pending autoplay.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475024));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();

			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		// Restore the list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay runs here only when a service is known; otherwise the values wait for
		// onServiceConnected. A track plays only if the service is stopped, or paused on another
		// playlist; for example, AutoPlayTrack 2 with the service paused elsewhere plays track 2.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean serviceOwnsPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist)) {
						playTrack(autoPlayTrack);
					}

					// The requested track is cleared even when it was not played, so it is never
					// retried.
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean serviceOwnsPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes under a shared file name, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			// getString with a default never yields null here, but an unknown stored name makes
			// valueOf throw; the fallback chain below runs only when prefs is null.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			// Same as repeat: the default is SEQUENTIAL and an unknown stored name makes valueOf
			// throw.
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (-1 becomes 0) and, with a playlist, its player state and
	 * current index; nothing is written without a layout manager.
	 */
	private void savePlaybackState() {
		if (trackLayoutManager != null) {
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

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
	 * The shared test for whether the service's playlist is the same as the one on screen; it
	 * gates most UI updates and service commands.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * If the menu item exists, its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start the animation once the menu item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Rebuilds the player controls from the service: when the service is absent or on another
	 * playlist, everything is zeroed, disabled and titled no_track; otherwise duration, position,
	 * title and buttons are copied from the service.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// An existing title is replaced only when there is no view yet, no text, or
					// the no_track text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();

					// A duration of -1 shows "0:00".
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// The progress updater is started only while playing; it then reposts itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only on this screen's playlist; the
						// label still follows the thumb otherwise.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		// The playlist is published to the manager before the service starts, because the save
		// intent carries only the file name.
		Intent intent = new Intent("com.dev.app.talal.madah.Audio475024.PlaylistManager.action.SAVE", null, this, Audio475024_PlaylistManager.class);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475024_playlist.json");

		Audio475024_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// After stopping, the label is forced visible so a blink does not leave it hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicatorsFromState() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The item id carries the track index and the group id the action; an id of -1 goes to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) 
		{
			// Track info
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						trackInfoItem = selectedItem;
						// The progress dialog's onPrepareDialog starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				return true;
			// Set as ringtone
			case 1:
				if (ringtoneEnabled)
				{
					// Setting a sound first needs permission to write system settings (always
					// granted below Android M), then storage permission in setSoundWithPermission.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			// Set as notification sound
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			// Set as alarm sound
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			// Share
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);

						if (selectedItem != null)
						{
							String message = this.getListeningText(selectedItem);

							if (message.length() == 0)
							{
								// Without usable track text, the shared text names the app
								// instead.
								message = getString(R.string.listening_to, AppNameHelper.getName(this, nameIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
				return true;
			// Download and play
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code, so the play intent and the
						// reload intent are not treated as one PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX", Audio475024_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", title);
						}
						Intent loadIntent = Audio475024_PlaylistManager.createLoadIntent(this, "Audio475024_playlist.json");
						// The play intent carries a PendingIntent that reloads this screen's
						// playlist file, alongside the playlist id and the manager's action
						// prefix.
						playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service downloads directly with the play intent attached;
						// otherwise a DOWNLOAD intent with AUTOPLAY and the same PendingIntent is
						// sent.
						if (audioCacheService != null)
						{
							audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
							intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Download
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(selectedItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			// Cancel download
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;
			// Play
			case 14:
			case 15:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause
			case 16:
				// Pause and stop are sent only when the service holds this playlist and the chosen
				// track is its current one.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// Stop
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// Start from beginning
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean updated = false;

					// The current track is rewound in the player and its stored progress reset;
					// any other track only has its stored progress reset, which needs the cache
					// service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Delete downloaded file
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dev.app.talal.madah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Below Android M no runtime check exists, so writing is reported as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackPosition != -1)
				{
					setSoundWithPermission(pendingRequestType, pendingTrackPosition);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Inflates the controls before looking up their buttons, restores the saved state and the
	 * autoplay extra, then picks the playlist source: nothing while the manager is busy, the saved
	 * file for expandable playlists, or a playlist built at once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio475024_activity_title);

		ImageButton button;

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it in
			// onToolbarSwatchReady.
			controlStub.setInflatedId(View.NO_ID);
			// The inflated view is checked, and the stub is hidden if inflation returned nothing.
			if (controlStub.inflate() == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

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

		if ((button = ((ImageButton) findViewById(R.id.prev))) != null)
		{
			button.setOnClickListener(this);
		}
		if ((button = ((ImageButton) findViewById(R.id.next))) != null)
		{
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) findViewById(R.id.indicator_shuffle)) != null)
		{
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) findViewById(R.id.indicator_repeat)) != null)
		{
			button.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (nameIndex == -1)
		{
			nameIndex = AppNameHelper.getDefaultIndex(this);
		}
		
		boolean loadPlaylistSync = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null)
			{
				// A fetch that was in progress makes the playlist load with a max age of 0 further
				// down.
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
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent myIntent = getIntent();

		if (myIntent != null)
		{
			// -1 means no track was requested.
			autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);

			myIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio475024_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio475024_track_types, R.array.Audio475024_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;

				// Ignore the age of the saved playlist while track info is shown or being fetched
				loadPlaylist((!showingTrackInfo && !loadPlaylistSync) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio475024/playlist_905366_532887_475024";

				expander = expander.withResources(this, R.array.Audio475024_track_files, R.array.Audio475024_track_titles, R.array.Audio475024_track_descriptions, R.array.Audio475024_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();

				playlist = expander.build();

				// Load the list as is, listing the current files
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is computed so the refresh
			// item is kept; on a restore the saved values already set it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio475024_track_types, R.array.Audio475024_track_files);
				needsRefresh = playlistExpandable;
			}

			// The spinner resumes if the manager is still expanding.
			if (Audio475024_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Determine the current device orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Theme colors are applied now; onToolbarSwatchReady applies the toolbar's text color
		// later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the fetch progress; as managed dialogs they are
	 * cached per id until removeDialog, which is why the code removes them to force a rebuild.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) 
		{
			// Track info
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
				}).create();
				break;
			// Getting track info
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;

		// The share item is forced into the action bar with its icon; otherwise it is removed.
		if (shareMenuVisible) {
			item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set the Share icon
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needsRefresh; a spinner requested earlier is started
		// now that the item exists.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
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

		// The ad is loaded again into the content layout after the base class handles the delayed
		// load.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Any running fetch is cancelled and the references dropped, so a late result finds no
		// task or item.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Repeat choices count as handled only with a playlist; otherwise they fall through to
			// the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String message = "";

				// With a prepared service, the shared text is its now-playing text (unless it is
				// no_track) followed by the URI for remote tracks; otherwise it comes from the
				// displayed playlist's current item.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					// The "No track" string is not worth sharing
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = audioService.getCurrentItem();

					if (currentTrack != null && currentTrack.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getListeningText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppNameHelper.getName(this, nameIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			// The shuffle choices set the mode but leave handled false, so the base class also
			// receives the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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

		// The list position is saved on every pause.
		savePlaybackState();
		
		// Set by onRetainCustomNonConfigurationInstance and cleared here.
		configChangePending = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) 
		{
			// Track info
			case 2:
				// Each section hides its heading, line and text when its value is null or empty,
				// and fills and shows them otherwise.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView;

						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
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
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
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
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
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
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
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
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// Posted so the scroll runs after the dialog has laid out the
									// new description text.
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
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
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			// Getting track info
			case 3:
				// Chooses the fetch by item kind: live streams use InfoLoadTask unless their URL
				// is lastBadUrl, which shows the title alone; assets use AssetInfoTask on a file
				// descriptor; other items use StreamInfoTask on the URI.
				if (trackInfoItem != null) 
				{ 
					final AudioItem item = trackInfoItem;

					if (item.type.isLiveStream())
					{
						if (isNewUrl(item.uri))
						{
							trackInfoItem = item;

							Audio475024_InfoLoadCallback callback = new Audio475024_InfoLoadCallback(this, item);
							InfoLoadTask task = new InfoLoadTask(callback);

							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							handler.post(new Audio475024_TitleOnlyInfo(this, item));
						}
					}
					else
					{
						trackInfoItem = item;

						Audio475024_AudioInfoCallback callback = new Audio475024_AudioInfoCallback(this, item);

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);

							trackInfoTask = task;

							try
							{
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;

								// A non-empty playlist folder is prefixed, so folder "songs" and
								// URI "a.mp3" open "songs/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}

								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the references are cleared and a
								// failure runnable is posted to the handler.
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Audio475024_InfoFailure(this));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(callback);

							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} 
				else 
				{
					if (handler != null)
					{
						// With no item to fetch, the progress dialog is removed from a posted
						// runnable, after showDialog has finished with it.
						handler.post(new Runnable() 
						{
							@Override
							public final void run() 
							{
								removeDialog(3);
							}
						});
					}
				}

				break;
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; repeat defaults to
	 * the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null)
		{
			subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				menuItem = subMenu.findItem(shuffleModeId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		if ((menuItem = menu.findItem(R.id.repeat_mode)) != null)
		{
			subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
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

				menuItem = subMenu.findItem(repeatModeId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound types used as request codes; an empty result array means the
		// request was cancelled.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, granted or not.
		pendingRequestType = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
		// SAVED reloads the file with a 24-hour max age.
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Audio475024_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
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
		// The flag is set when a configuration change keeps a non-configuration instance, and
		// onPause clears it.
		configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) 
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		View scrollView;

		// Save the scroll position only if the dialog is currently visible
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent, registers the three receivers on the local
	 * broadcast manager, then refreshes the controls; until the connection arrives they show the
	 * no-track state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.talal.madah.Audio475024.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist when it is expandable and the manager is idle, cancels the cache sync,
	 * unbinds, unregisters the receivers and clears the cached views so onStart can redo each
	 * step.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio475024_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A toolbar color of -1 leaves the controls' background unchanged; the text color goes to
	 * applyThemeColors, where -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			// Change the playback layout's background color
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the displayed playlist's current index, or 0 without a
					// playlist.
					startIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service only when it holds this playlist; otherwise
				// only the selection in the displayed playlist moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio475024.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio475024.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
				// for the new mode.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}
}
