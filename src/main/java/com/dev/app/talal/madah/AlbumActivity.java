/*
 * Lists one album's tracks and plays them through a bound AudioService. On create it asks the
 * subclass's playlist manager service to load the album's saved JSON playlist. The manager answers
 * by local broadcast; a not-loaded answer makes the screen hand over an expander and ask for the
 * album's resource arrays to be expanded and saved. A playlist that arrives gets the shuffle and
 * repeat modes kept in shared preferences and goes into the adapter. The service connection, the
 * service's broadcasts and a one-second handler loop keep the seek bar, times and play/pause
 * buttons in step. The context menu starts a background info fetch whose result fills the
 * trackInfo fields that dialog 2 shows.
 */
package com.dev.app.talal.madah;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An album screen with only the album's jobs: its playlist manager loads the album's saved
 * playlist, or expands it from the album's arrays and saves it; the screen lists it, plays the one
 * tapped through AudioService with the control bar (play, pause, previous, next, seek bar and
 * times, shuffle and repeat), and shows a track's info from its context menu. Audio475035 and
 * Audio475036 are such screens.
 */
public abstract class AlbumActivity extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistItemContextListener
{
	/**
	 * Carries the index of the track to play with the service's play action.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.dev.app.talal.madah.extra.TRACK_INDEX";
	/**
	 * Each extra sent to the playlist manager is this prefix plus a key, such as EXTRA_MANAGER +
	 * "FILENAME".
	 */
	private static final String EXTRA_MANAGER = "com.dev.app.talal.madah.PlaylistManager.extra.";
	/**
	 * One checker serves every album screen and decides whether Up is offered.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// The views of the info dialog's rows: heading, line and text for artist, album, year, description, stream status
	private static final int[][] INFO_ROWS = {
		{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
		{R.id.album_heading, R.id.album_line, R.id.album_text},
		{R.id.year_heading, R.id.year_line, R.id.year_text},
		{R.id.description_heading, R.id.description_line, R.id.description_text},
		{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
	};

	/**
	 * Resource ids of the toolbar title and of the four arrays the manager expands into a
	 * playlist: files, titles, descriptions and track types.
	 */
	private final int titleRes;
	private final int filesRes;
	private final int titlesRes;
	private final int descriptionsRes;
	private final int typesRes;
	/**
	 * The service class that receives this album's LOAD, EXPAND and SAVE intents.
	 */
	private final Class<?> playlistManager;
	// The manager's actions and broadcasts start with it
	private String managerPrefix;
	/**
	 * Built from the subclass's simple name, so each album screen reads and writes its own file,
	 * such as Audio475035_playlist.json.
	 */
	private String playlistFile;

	/**
	 * Filled just before showDialog(2) and read by onPrepareDialog; a null or empty field hides
	 * its row.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment the info dialog is shown until it is closed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * Set just before showDialog(3), whose onPrepareDialog fetches it; clearTrackInfo empties it.
	 */
	AudioItem trackInfoItem;
	/**
	 * The fetch under way, cancelled if the progress dialog is cancelled or the screen is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	// A stream URL whose status page gave bad data; its info isn't fetched again
	volatile String lastBadHtml;

	/**
	 * Inflated once per creation of dialog 2; onPrepareDialog and refreshTrackInfo work on it.
	 */
	private View trackInfoView;
	/**
	 * Created with the activity on the main thread, so posted runnables touch views on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	// Null until the playlist manager hands the album's playlist over
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * A single toast is reused, so quick mode changes replace its text rather than queue up
	 * toasts.
	 */
	private Toast toast;
	private RecyclerView trackList;
	/**
	 * Null before binding and after a disconnect, so each caller checks it first.
	 */
	private AudioService audioService;
	/**
	 * Records whether bindService succeeded, so onStop unbinds only a live binding.
	 */
	private boolean serviceBound;
	private LocalBroadcastManager localBroadcastManager;

	private final ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is the service's ServiceBinder, whose serviceRef leads to the running
			// service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The service's copy of this album is the one it moves on; the list follows it
			if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				playlist = audioService.getPlaylist();
				((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
			}
			// Brings the bar, times and buttons in line with whatever the service was already
			// doing on connect.
			refreshPlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioService = null;
		}
	};

	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only this action changes the title; both actions refresh the bar and rebind the
			// rows.
			if ("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction()))
			{
				((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra("com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT"));
			}
			refreshPlaybackUi();
			// Rows are rebound so the list reflects the service's new state.
			trackList.getAdapter().notifyDataSetChanged();
		}
	};

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Read before the action is checked, though a not-loaded answer ignores it.
			Playlist handedOver = getManagerPlaylist();
			if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				// Nothing saved, or too old: the manager builds it from the album's arrays
				expandPlaylist();
			}
			else if (handedOver != null)
			{
				// The modes are the screen's, whatever the playlist was saved with
				playlist = handedOver;
				// Set before the adapter gets the playlist, so the rows appear with the current
				// modes.
				playlist.shuffleMode = getShuffleMode();
				playlist.repeatMode = getRepeatMode();
				((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
				// An expanded playlist is not saved here, since EXPAND already asks with
				// SAVE_AFTER_EXPANDING; a loaded one is saved again with its new modes.
				if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(intent.getAction()))
				{
					savePlaylist();
				}
				refreshPlaybackUi();
			}
		}
	};

	// While this album plays, the bar's times and seek bar follow it every second
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// refreshPlaybackUi posts this runnable again one second later while this album plays,
			// so the loop ends by itself on pause or stop.
			refreshPlaybackUi();
		}
	};

	/**
	 * Each album subclass passes its own title, arrays and manager class.
	 */
	protected AlbumActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, Class<?> playlistManager)
	{
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
		this.playlistManager = playlistManager;
	}

	/** The playlist the screen's manager loaded or expanded last. */
	abstract Playlist getManagerPlaylist();

	/** Hands the manager the playlist to expand or save. */
	abstract void setManagerPlaylist(Playlist playlist);

	@Override
	protected void setContentView()
	{
		// The layout holds the music_controls stub and the recycler that onCreate then looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent screens, tried in order by the checker.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up is offered only when one of the named parent classes exists and is an Activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Manager and service replies both arrive by local broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Sets the album's title before the controls are inflated.
		setToolbarTitle(titleRes);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		controlStub.setLayoutResource(R.layout.music_controls);
		// -1 is View.NO_ID, so the inflated bar keeps the id given in its own layout.
		controlStub.setInflatedId(-1);
		controlStub.inflate();
		// All six controls go to onClick, which tells them apart by id.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
		{
			findViewById(id).setOnClickListener(this);
		}
		// Enabled, sized and moved only by refreshPlaybackUi.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// refreshPlaybackUi's own setProgress comes with fromUser false, so only a drag on
				// this album's track makes the service seek.
				if (fromUser && isPlayingThisPlaylist())
				{
					audioService.seekTo(progress);
					((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}
		});
		// The indicators show the stored modes before any playlist arrives.
		updateModeIndicators();

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts with no playlist; the receiver passes one in once it arrives.
		trackList.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row));

		// The manager hands the playlist over in its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
		managerPrefix = "com.dev.app.talal.madah." + getClass().getSimpleName() + ".PlaylistManager.";
		playlistFile = getClass().getSimpleName() + "_playlist.json";
		// Registered here and removed in onDestroy, so manager answers still arrive while the
		// screen is stopped.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		// A saved playlist up to a day old is taken
		startService(new Intent(managerPrefix + "action.LOAD", null, this, playlistManager)
				.putExtra(EXTRA_MANAGER + "FILENAME", playlistFile).putExtra(EXTRA_MANAGER + "MAX_AGE_MILLISECS", 86400000L));

		// Loads the ad into the content layout.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The expander takes the current modes and is handed to the manager before EXPAND goes out;
	 * the receiver takes the result on PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		setManagerPlaylist(expander.build());
		startService(new Intent(managerPrefix + "action.EXPAND", null, this, playlistManager)
				.putExtra(EXTRA_MANAGER + "FILES_RES_ID", filesRes).putExtra(EXTRA_MANAGER + "TITLES_RES_ID", titlesRes)
				.putExtra(EXTRA_MANAGER + "DESCRIPTIONS_RES_ID", descriptionsRes).putExtra(EXTRA_MANAGER + "TRACK_TYPES_RES_ID", typesRes)
				.putExtra(EXTRA_MANAGER + "FILENAME", playlistFile).putExtra(EXTRA_MANAGER + "SAVE_AFTER_EXPANDING", true));
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent is sent, which is the order the
	 * manager needs to save it.
	 */
	private void savePlaylist()
	{
		setManagerPlaylist(playlist);
		startService(new Intent(managerPrefix + "action.SAVE", null, this, playlistManager).putExtra(EXTRA_MANAGER + "FILENAME", playlistFile));
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it isn't running; its broadcasts are received only
	 * between onStart and onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent = new Intent("com.dev.app.talal.madah.audio.action.START", null, this, AudioService.class);
		serviceBound = bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.broadcast.STATE_CHANGED");
		filter.addAction("com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		// Ends the one-second loop, so no refresh runs while the screen is hidden.
		handler.removeCallbacks(progressUpdater);
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is asked to stop before the screen it reports to goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
		}
		// The manager receiver is registered in onCreate and removed here, so it is removed only
		// once.
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		super.onDestroy();
	}

	/**
	 * True only when the service is bound, a playlist has arrived and isSameAs matches it to the
	 * service's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// The bar shows the position and length of this album's track, and its seek bar follows it
	private void refreshPlaybackUi()
	{
		// With another album or nothing prepared, the bar reads zero of zero and the seek bar is
		// disabled.
		boolean prepared = isPlayingThisPlaylist() && audioService.isPrepared();
		int position = (prepared ? audioService.getPosition() : 0);
		int duration = (prepared ? audioService.getDuration() : 0);
		seekBar.setEnabled(prepared);
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
		((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
		// Removing first keeps at most one update pending, though this is called from receivers,
		// the connection and the loop itself.
		handler.removeCallbacks(progressUpdater);
		if (prepared && audioService.isPlaying())
		{
			handler.postDelayed(progressUpdater, 1000L);
		}
		updatePlayPauseButtons();
	}

	// The modes are shared by the album screens and kept across their restarts
	private SharedPreferences getPrefs()
	{
		// Mode 0 is Context.MODE_PRIVATE; the file name is shared by every album screen.
		return getSharedPreferences("com.dev.app.talal.madah.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Stored as the constant's name; SEQUENTIAL when nothing is stored.
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// OFF when nothing is stored.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	// Shuffle toggles; repeat goes from off to the current track, to all tracks and off again
	private void changeMode(int id)
	{
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();
		String message;
		if (id == R.id.indicator_shuffle)
		{
			shuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
			message = getString(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
		}
		else
		{
			// Steps to the next constant by ordinal, wrapping the last back to the first.
			repeatMode = Playlist.RepeatMode.values()[(repeatMode.ordinal() + 1) % Playlist.RepeatMode.values().length];
			message = getString(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
					: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off);
		}
		// Both modes are written together; commit finishes the write before the next
		// getShuffleMode or getRepeatMode reads it.
		getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).putString("REPEAT_MODE", repeatMode.name()).commit();
		// The service's copy is shuffled too, unless it is this very one
		Playlist playing = (audioService != null ? audioService.getPlaylist() : null);
		// At most two lists; when the service holds this very object, the second slot is null, so
		// it isn't shuffled twice.
		for (Playlist list : new Playlist[] {playlist, playing != playlist ? playing : null})
		{
			if (list != null)
			{
				list.repeatMode = repeatMode;
				list.shuffleMode = shuffleMode;
				// Only turning shuffle on reshuffles; turning it off or changing repeat leaves the
				// order as it is.
				if (id == R.id.indicator_shuffle && shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					list.shuffle();
				}
			}
		}
		trackList.getAdapter().notifyDataSetChanged();
		updateModeIndicators();
		// Created lazily on the first mode change.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(message);
		toast.show();
	}

	// A mode that is on shows in the toolbar's text colour, one that is off in its secondary one
	private void updateModeIndicators()
	{
		// The colours come from the toolbar theme's palette, so they match the bar the icons sit
		// on.
		int[] palette = ThemeUtils.getPalette(this, ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme));
		int on = ThemeUtils.getContrastColor(palette);
		int off = ThemeUtils.getAccentColor(palette, on);
		((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? on : off, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		// Repeating one track uses its own icon; the other two modes share one and differ only in
		// colour.
		repeat.setImageResource(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		repeat.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? off : on, PorterDuff.Mode.SRC_IN);
	}

	private void updatePlayPauseButtons()
	{
		// A track still preparing counts as playing, so pause shows while it loads.
		boolean playing = isPlayingThisPlaylist() && (audioService.isPlaying()
				|| audioService.getPlayerState() == AudioService.PlayerState.Preparing);
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * The service gets this playlist before the play intent, so the index refers to this album's
	 * tracks.
	 */
	private void play(int index)
	{
		if (audioService != null && playlist != null)
		{
			audioService.setPlaylist(playlist);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(EXTRA_TRACK_INDEX, index));
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// A negative position is ignored.
		if (position >= 0)
		{
			// The cursor moves first, so the play button later resumes from the tapped track.
			playlist.setCurrentIndex(position);
			play(position);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.play && playlist != null)
		{
			// Play starts at the playlist's cursor, which taps, previous and next have moved.
			play(playlist.getCurrentIndex());
		}
		else if (view.getId() == R.id.pause && audioService != null)
		{
			// Pause is sent only once the service is bound.
			startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
		}
		else if (view.getId() == R.id.prev || view.getId() == R.id.next)
		{
			// Only the local cursor moves while the service plays another album, or none
			boolean next = (view.getId() == R.id.next);
			// When this album plays, the service moves its own copy and broadcasts the change.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(next ? audioService.getNextAction() : audioService.getPrevAction(), null, this, AudioService.class));
			}
			else if (playlist != null)
			{
				if (next)
				{
					// MANUAL tells the playlist the step came from the user, not from a track
					// ending.
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				else
				{
					playlist.previous();
				}
				// Rebinds the rows after the cursor moves.
				trackList.getAdapter().notifyDataSetChanged();
			}
			else
			{
				// Neither the service nor the screen has a playlist to step through yet.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.indicator_shuffle || view.getId() == R.id.indicator_repeat)
		{
			changeMode(view.getId());
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position gets no menu at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			menu.setHeaderTitle(playlist.getItem(position).title);
			// Group 6 marks the track info entry, and the item id carries the track's position
			// back to onContextItemSelected.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group is the action, the id the track's position
		if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId()))
		{
			trackInfoItem = playlist.getItem(item.getItemId());
			// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch.
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows a track's info and dialog 3 waits for it; showDialog and removeDialog
		// manage both.
		switch (id)
		{
			// Track info
			case 2:
				// Inflated with no parent as the dialog's content and kept for onPrepareDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				// OK and cancel both clear showingTrackInfo.
				return new AlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, closed).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			// Getting track info
			case 3:
				// Indeterminate, since the fetch reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch, forgets the item and removes the dialog, so
						// the next request creates it anew.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
						}
						clearTrackInfo();
						removeDialog(3);
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog, so fields set just before showDialog(2) are what appear.
		if (id == 2)
		{
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			// Same order as the rows of INFO_ROWS, so values[i] belongs to row i.
			String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription, trackInfoShoutcast};
			for (int i = 0; i < INFO_ROWS.length; i++)
			{
				// Heading, line and text of a row hide or show together.
				int visibility = (values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE);
				for (int view : INFO_ROWS[i])
				{
					trackInfoView.findViewById(view).setVisibility(visibility);
				}
				((TextView) trackInfoView.findViewById(INFO_ROWS[i][2])).setText(values[i]);
			}
		}
		else if (id == 3 && trackInfoItem != null)
		{
			// Dialog 3 starts the fetch only when an item was chosen.
			fetchTrackInfo(trackInfoItem);
		}
	}

	/**
	 * Live streams get their status page, asset tracks their tags from the asset file, and other
	 * tracks their tags from the URI; each path ends in the screen's callbacks.
	 */
	private void fetchTrackInfo(AudioItem item)
	{
		if (item.type.isLiveStream())
		{
			// A stream already remembered as bad shows title-only info with no new fetch.
			if (item.uri.equals(lastBadHtml))
			{
				handler.post(newTitleOnlyInfo(item));
			}
			else
			{
				InfoLoadTask task = new InfoLoadTask(newInfoLoadListener(item));
				// Kept so the fetch can be cancelled.
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
		else if (item.isAsset())
		{
			AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
			trackInfoTask = task;
			try
			{
				// With folder "music" and uri "a.mp3" the asset is "music/a.mp3"; a null or empty
				// folder uses the uri alone.
				String folder = playlist.folder;
				task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
			}
			catch (IOException e)
			{
				// No task started, so the fetch is over at once and the failure report is posted.
				clearTrackInfo();
				handler.post(newInfoFailure());
			}
		}
		else
		{
			// Neither a live stream nor an asset: the tags are read from the URI.
			StreamInfoTask task = new StreamInfoTask(newTrackInfoCallback(item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/** The screen's listener for a live stream's status: its _InfoLoadCallback. */
	abstract InfoLoadTask.ResultListener newInfoLoadListener(AudioItem item);

	/** The screen's callback for a track's tags: its _AudioInfoCallback. */
	abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	/** The screen's display of a track's title and description alone: its _TitleOnlyInfo. */
	abstract Runnable newTitleOnlyInfo(AudioItem item);

	/** The screen's report that a track's info can't be had: its _InfoFailure. */
	abstract Runnable newInfoFailure();

	/** Shows a live stream's status, or only its title where there is none. */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// Posted so the dialogs and fields are changed on the main thread, whatever thread calls
		// this.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The progress dialog goes first, then the fetch is marked over.
				removeDialog(3);
				clearTrackInfo();
				String lineSep = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				if (result != null && result != LoadResult.empty())
				{
					if (result.getSongTitle().length() > 0)
					{
						// The current song follows the track title after a blank line: "Title",
						// two separators, "Song".
						trackInfoTitle += lineSep + lineSep + result.getSongTitle();
					}
					// Five lines: online or offline, current and unique listeners, peak, maximum
					// and bitrate.
					trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				// A stream has no artist, album or year, so those rows hide.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// The old dialog is removed before showDialog(2), so onCreateDialog inflates a
				// fresh view for this track.
				createTrackInfoDialog();
				showingTrackInfo = true;
				refreshTrackInfo();
				showDialog(2);
			}
		});
	}

	// The fetch is over
	void clearTrackInfo()
	{
		// Drops the task and the item, so onDestroy and cancel have nothing left to stop.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The info dialog is built anew for the new track
	void createTrackInfoDialog()
	{
		// Makes the next showDialog(2) call onCreateDialog again.
		removeDialog(2);
	}

	// New info is shown from its top
	void refreshTrackInfo()
	{
		if (trackInfoView != null)
		{
			// Only a view that has been inflated is scrolled.
			trackInfoView.scrollTo(0, 0);
		}
	}
}
