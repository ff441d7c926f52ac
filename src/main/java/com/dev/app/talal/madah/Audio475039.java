/*
 * Runs one audio playlist screen: it builds or loads the playlist, binds to AudioService for
 * playback, and keeps the seek bar, play and pause buttons, title and track list in step with the
 * service through local broadcasts. In onCreate the playlist is either built in place from four
 * resource arrays or, when it is expandable, requested from Audio475039_PlaylistManager, whose
 * LOADED, NOT_LOADED and EXPANDED broadcasts later replace the playlist field and hand it to the
 * service. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters, so the service reference can be null at many points and the code checks
 * it before use. Setting a ringtone from the track context menu passes through a write-settings
 * step and then a storage-permission step before SetRingtoneService is started. Shuffle and repeat
 * modes are kept in shared preferences, and the icons and menus read them back from there.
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

import com.dev.app.talal.madah.CacheItem.CacheState;
import com.dev.app.talal.madah.Playlist.RepeatMode;
import com.dev.app.talal.madah.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio475039 extends AndromoActivity implements 
		View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener {
	/**
	 * Group ids for the track context menu. onCreateItemContextMenu puts the track index in the
	 * item id and the action in the group id, and onContextItemSelected switches on the group to
	 * recover both. The three ringtone codes are also reused as permission request codes, which
	 * lets onRequestPermissionsResult tell which sound kind was asked for.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	/**
	 * Caching and playback groups handled in onContextItemSelected alongside the groups above;
	 * each carries the track index in its item id in the same way.
	 */
	private static final int CACHING_MENU_STREAM_CACHED = 11;
	private static final int CACHING_MENU_DOWNLOAD = 12;
	private static final int CACHING_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_EJECT = 17;
	private static final int CONTEXT_MENU_PLAY_FROM_BEGINNING = 18;
	private static final int CACHING_MENU_REMOVE = 19;

	/**
	 * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is a progress dialog whose
	 * onPrepareDialog starts the info fetch, and DIALOG_TRACK_INFO shows the result once
	 * showTrackInfo has filled the fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static, so every instance asks the same checker; isParentReachable passes it the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * onSaveInstanceState with onCreate carries them across recreation; trackInfoScrollY holds the
	 * description's scroll offset to restore.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * activity knows a fetch was under way, and it is cleared when the fetch ends, fails or is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml compares a stream URI against this value to choose between a fresh fetch and a
	 * title-only result; volatile makes writes to it visible across threads.
	 */
	volatile String lastTrackInfoHtml;

    boolean showingTrackInfo;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppNameHelper, and both share paths use it
	 * to name the app when no track text is available.
	 */
	int fallbackTitleIndex = -1;

	/**
	 * True when the resource playlist has to be expanded by the playlist manager; it decides
	 * whether the playlist is loaded from its JSON file, saved in onStop and reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both playlist and service exist; refreshPlaylistView and
	 * the service connection consume it and reset it to false.
	 */
	private boolean pendingStartFromTop;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * refreshNeeded keeps the refresh action in the options menu. progressWhenReady records that
	 * the spinner was asked for before the menu item existed, so onCreateOptionsMenu can start it
	 * then; both are saved in the instance state.
	 */
	private boolean refreshNeeded;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * The pending ringtone request: the menu code and the track index, kept while a permission
	 * dialog or the settings screen is open. -1 means nothing is pending, and the two are reset
	 * together when the request ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Last text written to the track title. It is saved even when the view is missing, and several
	 * handlers compare it with the no-track string to decide whether to clear or rewrite the
	 * title.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
	 * bind still in progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;

	/**
	 * Cached control views, looked up lazily by the helpers below; onStop clears seekBar and
	 * titleView so they are looked up afresh later.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Playlist playlist;
	private CacheRequest cacheTask;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
	 * once, by refreshPlaylistView or the service connection, whichever runs with both playlist
	 * and service present, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private Runnable progressRunnable;
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Toggled by the blink runnable so the current-time text flashes while playback is paused.
	 */
	private boolean blinkVisible = false;
	private Blinker blinkTicker;
	private View trackInfoView;
	private final Handler handler = new Handler();

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * shown.
	 */
	private Toast toast = null;

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private int toolbarColor;
	/**
	 * Tints for the controls: primaryColor for play, pause, prev, next and the time and title
	 * texts, secondaryColor for the shuffle and repeat indicators. applyThemeColors replaces both
	 * in onCreate and when the toolbar swatch arrives.
	 */
	private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Switches for the context menu entries; each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareVisible = true;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	public Audio475039() {
		this.playlistExpandable = false;
		this.pendingStartFromTop = false;

		this.retainingConfig = false;

        this.showingTrackInfo = false;

		this.refreshNeeded = false;
		this.progressWhenReady = false;

		this.playlist = null;
		this.cacheTask = null;

		// Polls the service once a second: it copies the position to the seek bar and the
		// current-time text, showing 0:00 for a position of -1. It reposts itself only while the
		// service is playing, so a pause ends the loop until refreshPlaybackUi posts it again.
		this.progressRunnable = new Runnable() {
			public void run() {
				if ((audioService != null) && (seekBar != null)) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		};

		// Each tick flips the current-time view between visible and invisible; stopBlinking stops
		// the ticker and leaves the view visible.
		blinkTicker = new Blinker(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Sets up the controls and list, restores saved state, then either builds the playlist at once
	 * or leaves it to the playlist manager's broadcasts. The service is not bound here; onStart
	 * does that, and the playlist reaches the service later through the connection or the
	 * receivers.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio475039_activity_title);
		// The controls bar is a ViewStub, and inflating it here, before the findViewById calls
		// below, is what creates the play, pause, seek and time views. NO_ID keeps the id declared
		// in the inflated layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Fields are filled only when empty; updatePlayPauseButtons repeats the same lazy lookup.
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

		// setHasFixedSize lets the list skip re-measuring itself when the adapter's contents
		// change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (fallbackTitleIndex == -1) {
            fallbackTitleIndex = AppNameHelper.getDefaultIndex(this);
        }

		boolean needInfo = false;
        // Restores the fields written by onSaveInstanceState under the same keys. A saved
        // pendingTrackInfoItem means an info fetch was interrupted, so needInfo asks the playlist
        // load below for a maximum age of 0.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needInfo = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		// AutoPlayTrack stays -1 when the extra is absent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        // Cleared on every create, so only code that sets it later can ask for a start from the
        // top.
        pendingStartFromTop = false;

		// If the playlist manager is not already loading, decide now: an expandable playlist is
		// loaded from its JSON file, and a plain one is built in place from the resource arrays
		// and shown at once. If it is loading, its broadcast will deliver the playlist, and only
		// the expandability flag and the spinner need setting.
		if (!Audio475039_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio475039_track_types, 
					R.array.Audio475039_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The usual maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with the
				// track info dialog showing or its fetch pending, 0 is passed instead.
				loadPlaylist((showingTrackInfo || needInfo) ? 0 : 24 * 60 * 60 * 1000L);
			} else {
				// Built from the track files, titles, descriptions and types arrays, with the
				// saved shuffle and repeat modes and the class name as its id; the same name and
				// id are used by expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio475039/playlist_905366_532887_475039";
				expander = expander.withResources(
						this, 
						R.array.Audio475039_track_files, 
						R.array.Audio475039_track_titles, 
						R.array.Audio475039_track_descriptions, 
						R.array.Audio475039_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flag is computed here; after recreation it was already restored
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio475039_track_types, 
						R.array.Audio475039_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner is shown only while the manager is expanding; if the menu is not built
			// yet, startRefreshSpinner defers it through progressWhenReady.
			if (Audio475039_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
		// may replace them later.
		applyThemeColors(-1);
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types used in this class.
	 */
	private String ringtoneTypeLabel(int type) {
		int label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(label);
	}

	/**
	 * Builds the share or status text for one item. A title is followed by the non-empty artist,
	 * album and year in brackets, separated by commas; for example title "Intro", artist "X",
	 * album "Y" gives "Intro (X, Y)". A remote item gets its URI appended after a space, and an
	 * item with no title falls back to its URI alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if ((item != null) && 
				(item.title != null) &&
				(item.title.length() > 0)) {
			nowPlaying = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = ((artist != null) && (artist.length() > 0));
			boolean haveAlbum = ((album != null) && (album.length() > 0));
			boolean haveYear = ((year != null) && (year.length() > 0));
			if (haveArtist || haveAlbum || haveYear) {
				nowPlaying += " (";
				if (haveArtist) {
					nowPlaying += artist;
					if (haveAlbum) {
						nowPlaying += ", " + album;
					}
					if (haveYear) {
						nowPlaying += ", " + year;
					}
				} else if (haveAlbum) {
					nowPlaying += album;
					if (haveYear) {
						nowPlaying += ", " + year;
					}
				} else if (haveYear) {
					nowPlaying += year;
				}
				nowPlaying += ")";
			}
			if (item.isRemote()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			}
		} else if ((item != null) && 
				(item.uri != null) &&
				(item.uri.length() > 0)) {
			nowPlaying = item.uri;
		}
		// An empty result stays empty rather than being wrapped in listening_to, which lets
		// callers substitute the app name instead.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * First step of the ringtone flow when settings cannot be written: stores the pending request,
	 * then asks whether to open the system write-settings page for this package. Yes starts it for
	 * REQUEST_WRITE_SETTINGS and keeps the pending values for onActivityResult; No or cancelling
	 * clears them.
	 */
	private void requestSettingsPermission(final int code, final int trackIndex) {
		pendingRequestCode = code;
		pendingRingtoneType = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app whose
						// permission is shown.
						intent.setData(Uri.parse("package:com.dev.app.talal.madah"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	
	/**
	 * The `trackIndex` argument reaches setRingtoneFromItem as its index,
	 * and `code` picks the ringtone kind. The menu code doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which kind was asked for.
	 */
	private void requestStoragePermission(final int code, final int trackIndex) {
		pendingRequestCode = code;
		pendingRingtoneType = trackIndex;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, permission);
		// Without the storage permission the request goes to the system, optionally after a
		// rationale dialog; with it the ringtone is set at once.
		if (result != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the platform says it should be; its Yes
			// button sends the request with the stored code, No or cancel drops it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        		String message = getString(R.string.file_save_permission_request);
        		showChoiceDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio475039.this, 
										new String[]{ permission }, 
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
        		// The menu code goes out as the request code, and onRequestPermissionsResult maps
        		// it back to the sound kind.
        		ActivityCompat.requestPermissions(this, new String[] { permission }, code);
        	}
		} else {
			// Already granted: the code picks the sound type, and the pending pair is cleared
			// since no callback will follow.
			switch (code) {
				case CONTEXT_MENU_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Request codes equal the menu group codes, so each case knows the sound kind, while the track
	 * index comes from pendingRingtoneType stored earlier. An empty grantResults counts as a
	 * denial, and unknown codes go to the superclass. The pending pair is cleared whatever the
	 * outcome.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Before API 23 there is no runtime check, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Back from the settings screen: if writing is now allowed and a request is still pending, the
	 * flow continues to the storage-permission step; if not, the request is dropped. Other request
	 * codes only reach the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules the device out, and
	 * that hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream and, for TYPE_RINGTONE only, that the device can take
	 * calls. When all pass, SetRingtoneService is started with the item, the playlist folder and
	 * the type; each failed check shows its own long toast instead.
	 */
	private void setRingtoneFromItem(int index, int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), 
							Toast.LENGTH_LONG).show();
					} else if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(
							this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
					this, 
					R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this, 
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), 
				Toast.LENGTH_LONG).show();
		}
	}

	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * A primary of -1 means no swatch, so the controls bar keeps its background. colorSecondary is
	 * passed on as is, and applyThemeColors treats -1 as a request for theme colours.
	 */
	protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorSecondary);
	}

	/**
	 * Builds the long-press menu for one row. Each entry carries the track index as its item id
	 * and the action as its group id. Nothing is added for an invalid index, and the track-info
	 * entry appears only when the item is not null.
	 */
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(TRACK_INFO_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhoneCapable()) {
					menu.add(CONTEXT_MENU_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(CONTEXT_MENU_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the track index. An item id of -1 and
	 * unknown groups go to the superclass; every handled group returns true, whether or not its
	 * action could run.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			Intent sendIntent = null;
			String message;
			AudioItem track;
			switch (item.getGroupId()) {
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_RESUME:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_EJECT:
					// Acts only when this playlist is the one the service holds and the chosen row
					// is its current track; the stop action is delivered through startService to
					// the service's own class.
					if ((audioService != null) && (playlist != null)) {
						boolean active = 
							playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(itemId);
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent ejectIntent = 
								new Intent(
									audioService.getStopAction(), 
									null, 
									this, 
									audioService.getClass());
							startService(ejectIntent);
						}
					}
					break;
				case CONTEXT_MENU_PAUSE:
					// Same guard as eject: only the current track of the playlist the service is
					// playing can be paused from its row.
					if ((audioService != null) && (playlist != null)) {
						boolean active = 
							playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(itemId);
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = 
								new Intent(
									audioService.getPauseAction(), 
									null, 
									this, 
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case CONTEXT_MENU_PLAY_FROM_BEGINNING:
					// For the active track the service seeks to 0; for any track the cache's
					// stored progress for its URI is set to 0. Only when one of these happened is
					// the list redrawn to show the reset.
					if ((audioService != null) && (playlist != null)) {
						boolean active = 
							playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(itemId);
						boolean reset = false;
						if (active) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(itemId), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case CONTEXT_MENU_RINGTONE:
				case CONTEXT_MENU_NOTIFICATION_SOUND:
				case CONTEXT_MENU_ALARM_SOUND:
					// Each enabled kind first checks canWriteSettings: if writing is allowed it
					// goes straight to the storage-permission step, otherwise the settings dialog
					// comes first and onActivityResult resumes the flow. A disabled kind breaks
					// out of the switch.
					if (ringtoneEnabled && (item.getGroupId() == CONTEXT_MENU_RINGTONE)) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_RINGTONE, itemId);
							return true;
						} else {
							requestSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
							return true;
						}
					} else if (notificationEnabled && (item.getGroupId() == CONTEXT_MENU_NOTIFICATION_SOUND)) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
							return true;
						} else {
							requestSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
							return true;
						}
					} else if (alarmEnabled && (item.getGroupId() == CONTEXT_MENU_ALARM_SOUND)) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_ALARM_SOUND, itemId);
							return true;
						} else {
							requestSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
							return true;
						}
					} else {
						break;
					}
				case CONTEXT_MENU_SHARE:
					// Shares the item's now-playing text, or the app name wrapped in listening_to
					// when that text is empty; a missing playlist or item shows an error toast
					// instead of starting the share.
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem listItem = playlist.getItem(itemId);
							if (listItem != null) {
								message = buildNowPlayingText(listItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppNameHelper.getName(this, fallbackTitleIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								int resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(
									this, 
									resId,
									Toast.LENGTH_LONG).show();
							}
						} else {
							int resId = R.string.error_no_playlist;
							Toast.makeText(
								this, 
								resId,
								Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				case TRACK_INFO_MENU_GROUP:
					// Only records the track and shows the progress dialog; the fetch itself
					// starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							track = trackItem;
							track.type.isLiveStream();
							pendingTrackInfoItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CACHING_MENU_STREAM_CACHED:
					// Only for a cacheable, non-live track. A PLAY intent for AudioService is
					// built for this index and playlist, together with a PendingIntent that
					// reloads the saved playlist file, and both are wrapped in PendingIntents
					// given to the cache service's download request with autoplay set.
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if ((track != null) && 
							track.isCacheable() &&
							!track.type.isLiveStream()) {
							// IdGenerator.next() gives each PendingIntent its own request code, so
							// they don't replace one another.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String trackTitle = track.title;

							Intent playIntent = new Intent("com.dev.app.talal.madah.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dev.app.talal.madah.extra.PLAYLIST_MANAGER_PREFIX", Audio475039_PlaylistManager.getPrefix());
							if ((trackTitle != null) && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.dev.app.talal.madah.extra.TITLE", trackTitle);
							}

							String playlistFilename = "Audio475039_playlist.json";
							Intent playlistIntent = 
								Audio475039_PlaylistManager.createLoadIntent(this, playlistFilename);
							PendingIntent loadPendingIntent = 
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
							playIntent.putExtra(
								"com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT", 
								loadPendingIntent);
							PendingIntent pendingIntent = 
								PendingIntent.getService(this, requestCode, playIntent, 0);
							// With the cache service bound the request goes straight to it;
							// otherwise a DOWNLOAD intent with AUTOPLAY true and the pending PLAY
							// intent starts the cache service.
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true, pendingIntent);
								} else {
									Intent streamCacheIntent = 
										new Intent(
											"com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);
									streamCacheIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", 
											track.uri);
									streamCacheIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", true);
									streamCacheIntent.putExtra(
										"com.dev.app.talal.madah.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(streamCacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
									this, 
									R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				case CACHING_MENU_DOWNLOAD:
					// Queues a plain download: straight to the bound cache service, or through a
					// DOWNLOAD intent with AUTOPLAY false when it is not bound.
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if ((track != null) && 
							track.isCacheable() &&
							!track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(track.uri);
								return true;
							}
							Intent downloadIntent = 
								new Intent(
									"com.dev.app.talal.madah.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							downloadIntent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				case CACHING_MENU_CANCEL:
					// Cancelling needs a bound cache service; without one the group falls through
					// to break and still returns true.
					if ((playlist != null) && (cacheService != null)) {
						track = playlist.getItem(itemId);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
							return true;
						}
					}
					break;
				case CACHING_MENU_REMOVE:
					// Deletes the cached file for the track, directly or through a DELETE intent
					// when the cache service is not bound.
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent removeIntent = new Intent(
									"com.dev.app.talal.madah.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
								removeIntent.putExtra(
									"com.dev.app.talal.madah.extra.FROM_URI", 
									track.uri);
								startService(removeIntent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * SHUFFLE tints the current drawable with primaryColor; SEQUENTIAL and any other mode set the
	 * shuffle drawable tinted with secondaryColor.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, shuffling the service list
	 * only when it doesn't hold the same tracks as the activity's. The mode is then saved under
	 * PLAYLIST_MODE, where getSavedShuffleMode reads it back, and the feedback toast is shown if
	 * given.
	 */
	private void setShuffleMode(ShuffleMode mode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !currentPlaylist.hasSameTracks(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getSavedShuffleMode call already sees
				// the new mode.
				editor.commit();
			}
		}
		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted with
	 * primaryColor; OFF and any other mode show the repeat drawable tinted with secondaryColor.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon, saves it under
	 * REPEAT_MODE for getSavedRepeatMode, then shows the feedback if any.
	 */
	private void setRepeatMode(RepeatMode mode, String feedback) {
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
		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}		
	}

	/**
	 * Marks the track current, then, if the adapter has an item at that index and the service is
	 * present, gives the service this playlist and sends a PLAY intent with TRACK_INDEX. If the
	 * service is not bound yet, a bind starts and onServiceConnected refreshes the controls;
	 * otherwise they are refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes refreshPlaybackUi rewrite the title with the service's
			// now-playing text.
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when there is none, and the playlist's player state and
	 * current index to the activity's private preferences; refreshPlaylistView scrolls back to
	 * "listIndex".
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio475039_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the service with a START action unless it is bound or already binding, registers the
	 * three local receivers when their fields are null, and refreshes the controls, which show the
	 * idle state until the connection arrives.
	 */
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = 
				new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.talal.madah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

    /**
     * Mirrors service broadcasts onto the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so playback of another list leaves these views alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.dev.app.talal.madah.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.talal.madah.extra.STATE");
				intent.getIntExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws when the STATE extra is missing or not one of the
				// enum names.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(status);

				switch (state) {
					// Stopped resets progress and time, shows the play button and stops blinking;
					// the title is cleared unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					// Preparing shows the service's now-playing text and the pause button and
					// resets progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused starts the blinking of the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTicker != null) {
							blinkTicker.start();
						}
						break;
					// Playing refreshes the controls, which also restarts the once-a-second
					// progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so the rows follow the current
				// track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.talal.madah.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.dev.app.talal.madah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && 
							(audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.dev.app.talal.madah.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.talal.madah.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reapply the saved modes, sync it to the service and redraw; LOADED
     * also saves it and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the playlist the activity had until now.
				boolean needToPlay = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().isSameAs(playlist));

				// The incoming playlist takes the modes saved in preferences rather than its own.
				RepeatMode oldRepeatMode = getSavedRepeatMode();
				ShuffleMode oldShuffleMode = getSavedShuffleMode();
				Playlist incomingPlaylist = Audio475039_PlaylistManager.getCurrentPlaylist();

				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();
					if (needToPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						// After the refresh, a paused track of this playlist resumes blinking,
						// since refreshPlaybackUi does not start it.
						if (isPlayingPlaylist() && 
								(audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
							if (blinkTicker != null) {
								blinkTicker.start();
							}
						}
					}
				}
			} else if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needToPlay = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().isSameAs(playlist));

				RepeatMode oldRepeatMode = getSavedRepeatMode();
				ShuffleMode oldShuffleMode = getSavedShuffleMode();
				Playlist incomingPlaylist = Audio475039_PlaylistManager.getCurrentPlaylist();

				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (needToPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}	
				stopRefreshSpinner();
			} else if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.talal.madah.Audio475039.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
				// and valueOf throws for an unknown name.
				String statusText = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.talal.madah.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dev.app.talal.madah.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the incoming playlist to the service, carrying over the service's current track when it is the same list.
	private void syncServicePlaylist(Playlist incoming) {
		// Nothing happens without a service or an incoming list. When the service has no list yet,
		// the incoming one is handed over as is.
		if ((audioService != null) && (incoming != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service list is equal to the activity's current one, no index is
				// remapped; if it is a different playlist altogether, the service keeps it and the
				// method returns without handing anything over.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(incoming)) {
						return;
					}
					// The service list's index is kept only if it still points at the item the
					// service is playing; otherwise that item is looked up in the incoming list,
					// first with indexOf, then by its URI.
					int newCurrentTrack = serviceList.getCurrentIndex();
					if ((newCurrentTrack == -1) || 
							!AudioItem.areSame(serviceList.getItem(newCurrentTrack), audioService.getCurrentItem())) {
						AudioItem playlistTrack = audioService.getCurrentItem();
						if (playlistTrack != null) {
							newCurrentTrack = incoming.indexOf(playlistTrack);
							if (newCurrentTrack == -1) {
								newCurrentTrack = incoming.indexOfUri(playlistTrack.uri);
							}
						} else {
							newCurrentTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the incoming list's own current index
					// untouched.
					if (incoming.isValidIndex(newCurrentTrack)) {
						incoming.setCurrentIndex(newCurrentTrack);
					}
				}
				incoming.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(incoming);
			audioService.startIndex = 0;
		}
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only when the service exists and holds a playlist that isSameAs this activity's; most
	 * UI updates depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Yes and No call the same listener, which tells them apart by the button constant in which;
	 * dismissing goes to cancelListener.
	 */
	private void showChoiceDialog(String message, 
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A fallback of -1 takes the contrast colour from the toolbar theme's palette, and any other
	 * value is used as primary; if no toolbar theme resolves, primary keeps its previous value.
	 * Secondary is the palette's accent relative to primary, or primary itself without a toolbar
	 * theme.
	 */
	private void applyThemeColors(int fallbackColor) {
		if (fallbackColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int[] themeContext = ThemeUtils.getPalette(this, toolbarTheme);
				primaryColor = ThemeUtils.getContrastColor(themeContext);
			}
		} else {
			primaryColor = fallbackColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int[] themeContext = ThemeUtils.getPalette(this, toolbarTheme);
			secondaryColor = ThemeUtils.getAccentColor(themeContext, primaryColor);
		}
		ImageView iconView;
		TextView textView;

		iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}		
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * "listIndex" row. With both playlist and service present it consumes one pending start: it
	 * plays only when the service is stopped, or paused on a different playlist, so a playing
	 * track and this list's paused one are left alone.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this, this, this, 
				playlist, 
				R.layout.audio_list_row_audio475039);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			boolean playAfter = false;
			if (autoPlayTrack >= 0) {
				boolean canStart = audioService.isStopped();
				if (!canStart) {
					canStart = audioService.isPaused() && 
							!playlist.isSameAs(audioService.getPlaylist());
				}
				playAfter = canStart;
				if (playAfter) {
					playTrack(autoPlayTrack);
				}
				// The autoplay request is used up even when it could not start.
				autoPlayTrack = -1;
			} else if (pendingStartFromTop) {
				boolean canStart = audioService.isStopped();
				if (!canStart) {
					canStart = audioService.isPaused() && 
							!playlist.isSameAs(audioService.getPlaylist());
				}
				playAfter = canStart;
				if (playAfter) {
					playTrack(0);
				}
			} else {
				// No pending start: return without touching pendingStartFromTop.
				return;
			}
			pendingStartFromTop = false;
		}
	}

	/**
	 * Mode settings live in this named file, separate from the activity-private file that
	 * savePlaybackState and refreshPlaylistView use for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to SEQUENTIAL when unset; valueOf throws on an unknown stored name. The fallbacks
	 * below run only when no preferences object is returned.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(mode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Defaults to OFF when unset; as with shuffle, the fallbacks apply only without a preferences
	 * object.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(mode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
	 * so onCreateOptionsMenu starts it once the item is there.
	 */
	private void startRefreshSpinner() {
		boolean haveMenuItem = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			haveMenuItem = false;
		}
		progressWhenReady = !haveMenuItem;
	}

	/**
	 * Also clears progressWhenReady, so a deferred start is dropped.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Sends the manager a playlist carrying only the name, source, id and saved modes, then an
	 * EXPAND request with the four resource array ids and the JSON filename, asking it to save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
	 * which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.dev.app.talal.madah.Audio475039.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(), 
			Audio475039_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio475039/playlist_905366_532887_475039";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio475039_PlaylistManager.setCurrentPlaylist(expander.build());
				
		expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475039_track_files);
		expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475039_track_titles);
		expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475039_track_descriptions);
		expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475039_track_types);
		expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", "Audio475039_playlist.json");
		expandIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * Rebuilds the controls from the service. When this playlist is the one playing, the seek bar
	 * gets the duration as its maximum, the current position and a user-seek listener, and the
	 * progress loop restarts while playing; otherwise everything shows the idle state with the
	 * no-track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is rewritten only when the view hasn't been looked up, no status
					// was set, or it shows the no-track text, so an error or custom message stays.
					if ((titleView == null) ||
							(statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					String currentText = "0:00";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentText);

					String totalTimeText = "0:00";
					duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTimeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only while this playlist is the one
				// playing; the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar s, int progress, boolean updateFromUser) {
						if (updateFromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					public void onStartTrackingTouch(SeekBar s) {
					}
					public void onStopTrackingTouch(SeekBar s) {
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
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A playing state counts only when this activity's playlist is the one playing. Exactly one of
	 * the two buttons is visible: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing;
		if (isPlaying) {
			isPlaying = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Needs currentTimeView to have been looked up; the view is left visible so the ticker never
	 * stops it hidden.
	 */
	private void stopBlinking() {
		if ((blinkTicker != null) && (currentTimeView != null)) {
			blinkTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is stored even when the view can't be found, so it still reaches the saved
	 * instance state.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to load the JSON playlist if it is no older than maxAge
	 * milliseconds; the result comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		String filename = "Audio475039_playlist.json";
		Intent loadIntent = new Intent(
				"com.dev.app.talal.madah.Audio475039.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio475039_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The SAVE intent carries only the filename, so the playlist is set on the manager first.
	 */
	private void savePlaylist() {
		String filename = "Audio475039_playlist.json";
		Intent saveIntent = new Intent(
				"com.dev.app.talal.madah.Audio475039.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio475039_PlaylistManager.class);
		saveIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
		Audio475039_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service, unregisters the receivers and nulls their fields so onStart
	 * registers new ones, drops the cached views and stops the spinner.
	 */
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio475039_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}	

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference.
	 */
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys match those read in onCreate. The scroll offset is read from the live dialog view only
	 * while it is showing; otherwise the last stored value is not written.
	 */
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);	
    }

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * DIALOG_TRACK_INFO inflates the info layout into an alert dialog, whose OK and cancel both
     * clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog;
     * cancelling it cancels the running task and removes the dialog so the next request builds a
     * new one.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog = null;
        switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
					.setIcon(R.drawable.ic_info_black_24dp)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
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
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
        }
		return dialog;
    }

    /**
     * Runs on every showDialog, so each showing of the progress dialog starts a new fetch. For the
     * info dialog each section's heading, line and text are shown when its value is non-empty and
     * hidden otherwise.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text = trackInfoTitle;
						if ((text == null) || (text.length() == 0)) {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Posting the scroll waits until the text has been laid out, so
							// trackInfoScrollY can reach past the first screen.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// A live stream is fetched with InfoLoadTask only when its URI differs from
				// lastTrackInfoHtml, and otherwise gets a title-only result. Other tracks use
				// AssetInfoTask for assets and StreamInfoTask for anything else; all of them
				// report back through a callback holding this activity and the item.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							Audio475039_InfoLoadCallback callback = new Audio475039_InfoLoadCallback(this, item);
							InfoLoadTask infoTask = new InfoLoadTask(callback);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] { item.uri });
						} else {
							handler.post(new Audio475039_TitleOnlyInfo(this, item));
						}
					} else {
						pendingTrackInfoItem = item;
						Audio475039_AudioInfoCallback callback = new Audio475039_AudioInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String basePath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String assetPath;
								// The asset path joins the playlist folder and the item URI:
								// folder "music" and URI "a.mp3" give "music/a.mp3"; without a
								// folder the URI is used as is.
								if ((folder != null) && !"".equals(folder)) {
									assetPath = folder + "/" + basePath;
								} else {
									assetPath = basePath;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio475039_InfoFailure(this));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item the progress dialog is removed and an error toast shown, posted
					// so it runs after the dialog has been prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								int resId = R.string.error_getting_track_info;
								Toast.makeText(
									Audio475039.this, 
									resId,
									Toast.LENGTH_LONG).show();			
							}
						});
					}
				}
				break;
		}
    }

    /**
     * Receives a fetch result and posts the UI work to the handler. A non-empty result adds the
     * current song title after two line separators and builds stream status, listener, peak,
     * maximum and bitrate lines; otherwise only the item title is used. Artist, album and year are
     * cleared, the scroll goes back to 0, and the info dialog replaces the progress one.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		final AudioItem finalItem = item;
		final LoadResult finalResult = result;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String description = "";
					String lineSep = System.getProperty("line.separator");
					// LoadResult.empty() is compared by reference, so only that exact instance
					// counts as no result.
					if ((finalResult != null) && (finalResult != LoadResult.empty())) {
						String nowPlaying = "";
						String text = finalResult.getSongTitle();
						if (text.length() > 0) {
							nowPlaying = lineSep + lineSep + text;
						}
						trackInfoTitle = finalItem.title + nowPlaying;
						// Any nonzero online value shows the online status.
						String statusText = getString((finalResult.online != 0) ?
								R.string.metadata_status_online : 
								R.string.metadata_status_offline);
						String listenerText = getString(
								R.string.metadata_current_listeners, 
								finalResult.currentListeners, 
								finalResult.uniqueListeners);
						String peakText = getString(
								R.string.metadata_peak_listeners, 
								finalResult.peakListeners);
						String maxText = getString(
								R.string.metadata_max_listeners, 
								finalResult.maxListeners);
						String bitrateText = getString(
								R.string.metadata_bitrate, 
								finalResult.bitrate);
						description = 
							statusText + lineSep + 
							listenerText + lineSep + 
							peakText + lineSep + 
							maxText + lineSep + 
							bitrateText; 
					} else {
						trackInfoTitle = finalItem.title;
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(finalItem.uri);
				}
			});
		}
	}

	// Drops the last info dialog, so the next one is built anew for the new track
	void releaseTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	// The fetch is over: the info dialog takes the place of the progress one
	void showTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// A new track's info is shown from its top
	void setTrackInfo() {
		trackInfoScrollY = 0;
	}

    /**
     * False for a null URI; otherwise true whenever it differs from the last stored value.
     */
    private boolean hasNewHtml(String newHtml) {
		return (newHtml != null) && !newHtml.equals(lastTrackInfoHtml);
    }

	/**
	 * Keeps the share action and pins it to the toolbar when shareVisible, and keeps the refresh
	 * action only when refreshNeeded, starting a spinner deferred by progressWhenReady. The
	 * superclass overload takes the inflater and the menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem menuItem;

		if (shareVisible) {
			menuItem = menu.findItem(R.id.share);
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

		if (refreshNeeded) {
			menuItem = menu.findItem(R.id.refresh);
			refreshMenuItem = menuItem;
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu submenu;

		// Modes
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				menuItem = submenu.findItem(
						(getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id;
				switch (getSavedRepeatMode()) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries are applied and then still passed to the superclass; repeat entries count as
	 * handled only when a playlist exists. Anything not handled goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (itemId) {
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = 
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				// The share text comes from the prepared service's now-playing text plus a remote
				// item's URI, else from the playlist's current item, else the app name.
				String message = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if ((playlist != null) && 
						(playlist.getCurrentIndex() != -1)) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppNameHelper.getName(this, fallbackTitleIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				// Always shows the no-current-track toast.
				int resId = R.string.no_current_track;
				Toast.makeText(
						this, 
						resId,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saving the list position first lets the redraw after expansion scroll back to
				// the same row.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	protected boolean isDetailActivity() {
		return false;
    }

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
    }

	/**
	 * Class names of possible parent screens, taken from a resource array.
	 */
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
    }

	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	protected void onUserLeaveHint() {
	}

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * For an expandable playlist, status EXPANDED repeats the expansion and SAVED reloads the file
	 * with a one-day maximum age; any other status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio475039_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands the service this playlist and its current index, 0 without a playlist. Prev and
	 * next go through the service only while this playlist is playing; otherwise they move the
	 * playlist's own index and redraw. Shuffle toggles the saved mode, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			switch (viewId) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = 
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.dev.app.talal.madah.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dev.app.talal.madah.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = 
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = 
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingPlaylist()) {
						Intent intent = 
							new Intent(audioService.getPrevAction(), null,  this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent intent = 
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					ShuffleMode shuffleMode = getSavedShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					RepeatMode repeatMode = getSavedRepeatMode();
					switch (repeatMode) {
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
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * On connect the service is taken from the binder and the controls refreshed, with blinking
	 * resumed for this playlist's paused track. An empty service gets this playlist; when both
	 * hold the same playlist the activity adopts the service's object, so both share one current
	 * index. A pending autoplay or start-from-top then plays, and the mode icons are redrawn.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingPlaylist() && 
					(audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
				if (blinkTicker != null) {
					blinkTicker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if ((otherPlaylist == null) || (otherPlaylist.size() == 0)){
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(otherPlaylist)) {
					playlist = otherPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingStartFromTop = false;
				} else if (pendingStartFromTop) {
					playTrack(0);
					pendingStartFromTop = false;
				}
			}
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last value.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once bound, the cache service is pointed at its shared data file and preloads this
		// screen's cache file.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio475039_cache.dat");
		}

		// Also drops cacheTask.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTask = null;
		}
	};

    /**
     * Reconciles the cache records with the playlist in the background and returns whether
     * anything changed, so onPostExecute redraws the list only then. Stored downloaded flags are
     * checked against the file on disk, queued items are queued again when online, and with a
     * service present the current track's record follows its playing, streaming or paused state
     * while others leave PLAYING or STREAMING for STOPPED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio475039 activity;

		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean isOnWifi = NetworkUtils.isWifi();
				boolean isOnline = NetworkUtils.isOnline();

				if (activity.audioService != null) {
					boolean playingPlaylist = 
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? 
							activity.audioService.getCurrentItem() : 
							AudioItem.empty();
					int n = activity.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playingTrack = item.matches(currentItem);
							// Only URIs that already have a cache record are checked; others are
							// left alone.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean hasTrackFile =
										 isOnWifi && 
											 (activity.cacheService != null) &&
											 (cacheItem.fileName != null) && 
											 (cacheItem.fileName.length() > 0) &&
											 new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!hasTrackFile) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasTrackFile =
										isOnWifi && 
											 (activity.cacheService != null) &&
											 (cacheItem.fileName != null) && 
											 (cacheItem.fileName.length() > 0) &&
											 new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (hasTrackFile) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								// QUEUED items are handed to the download queue again when online,
								// but only for remote, non-live tracks.
								if (isOnline && (state == CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (((state == CacheState.PLAYING) ||
										(state == CacheState.STREAMING)) &&
										(!playingPlaylist || !playingTrack)) {
									activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is taken from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingPlaylist && playingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; a record that needs no change is
					// skipped with continue, so changed stays false for it.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								boolean ok;
								if (cacheItem.downloaded) {
									ok =
										isOnWifi && 
											 (activity.cacheService != null) &&
											 (cacheItem.fileName != null) && 
											 (cacheItem.fileName.length() > 0) &&
											 new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (ok) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									ok =
										isOnWifi && 
											 (activity.cacheService != null) &&
											 (cacheItem.fileName != null) && 
											 (cacheItem.fileName.length() > 0) &&
											 new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (ok) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		protected final void onCancelled() {
		}

		/**
		 * Skips the redraw when the task was cancelled or nothing changed.
		 */
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
