package com.dev.app.talal.madah;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Objects;

/**
 * The playback service that the album screens start and bind to. It plays the current track of
 * the playlist it is given with a MediaPlayer (an asset under the playlist's folder, a local file,
 * or a remote file or live stream by its URL), moves on at the end of a track as the playlist's
 * repeat and shuffle modes say, and tells the screens what it does with local broadcasts. While
 * it plays it keeps a foreground notification naming the track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.dev.app.talal.madah.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.dev.app.talal.madah.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.dev.app.talal.madah.audio.action.STOP";
	private static final String ACTION_NEXT = "com.dev.app.talal.madah.audio.action.NEXT";
	private static final String ACTION_PREV = "com.dev.app.talal.madah.audio.action.PREV";

	private static final String EXTRA_TRACK_INDEX = "com.dev.app.talal.madah.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.dev.app.talal.madah.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.talal.madah.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dev.app.talal.madah.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.dev.app.talal.madah.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.dev.app.talal.madah.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.dev.app.talal.madah.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.dev.app.talal.madah.extra.ERROR_MESSAGE";

	private static final String STATE_CHANGED = "com.dev.app.talal.madah.broadcast.STATE_CHANGED";
	private static final String POSITION_CHANGED = "com.dev.app.talal.madah.broadcast.POSITION_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = "com.dev.app.talal.madah.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String TRACK_CHANGED = "com.dev.app.talal.madah.broadcast.TRACK_CHANGED";
	private static final String ERROR = "com.dev.app.talal.madah.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";

	// The running service, if any, for the managers' hooks
	private static volatile AudioService running;

	/** The track that a play waiting for its playlist starts from (see setAutoPlay). */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	// The track in the player; null while stopped
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	// Sent back with each state change, as the screens sent it
	private int playerType;
	// A play waiting for the playlist of this id, which its manager is loading
	private boolean autoPlay;
	private String autoPlayPlaylistId;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy()
	{
		running = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Sent when a download ends, maybe long after its screen has gone: without that
			// playlist, its manager loads the saved one, which plays when it comes (replacePlaylist)
			if (loadIntent != null && (playlist == null || !Objects.equals(playlist.id, playlistId)))
			{
				startIndex = index;
				autoPlayPlaylistId = playlistId;
				autoPlay = true;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					autoPlay = false;
				}
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				startTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREV.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				startTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	// Resumes the paused track when it is the one asked for; otherwise plays the track at index,
	// the first one when no track is chosen
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}
		if (state == PlayerState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlayerState.Playing);
		}
		else
		{
			startTrack(playlist.isValidIndex(index) ? index : 0);
		}
	}

	private void startTrack(int index)
	{
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		setState(PlayerState.Preparing);
		broadcast(new Intent(TRACK_CHANGED));
		broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// As the screens open them: an empty folder leaves the uri as the asset's path
				String folder = playlist.folder;
				String path = (folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
				try (AssetFileDescriptor fd = getAssets().openFd(path))
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		player.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
		{
			startTrack(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	// The track can't be played: playback stops and the screens are told why
	private void fail()
	{
		String message = getString(R.string.unable_to_play_track, currentItem.title);
		stop();
		broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		if (state == PlayerState.Playing)
		{
			startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(currentItem.title)
					.setOngoing(true)
					.setShowWhen(false)
					.build());
		}
		else if (state == PlayerState.Stopped)
		{
			stopForeground(true);
		}
		broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** false drops a play that waits for its playlist: the screen has asked for something else. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlayerState getPlayerState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/** Whether a track is ready in the player, so that its duration and position are known. */
	public boolean isPrepared()
	{
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** Whether the track in the player comes from the network. */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote();
	}

	/** The title of the track in the player; empty while stopped. */
	public String getNowPlayingText()
	{
		return (currentItem != null ? currentItem.title : "");
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The position in the track in ms, -1 when no track is ready. */
	public int getPosition()
	{
		return (isPrepared() ? player.getCurrentPosition() : -1);
	}

	/** The track's length in ms, -1 when no track is ready. */
	public int getDuration()
	{
		return (isPrepared() ? player.getDuration() : -1);
	}

	public void seekTo(int position)
	{
		if (isPrepared())
		{
			player.seekTo(position);
			broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	/** Called by a playlist manager, on its worker thread, with a playlist it has loaded. */
	static void onPlaylistLoaded(Playlist playlist)
	{
		takeOver(playlist);
	}

	/** Called by a playlist manager, on its worker thread, with a playlist it has expanded. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		takeOver(playlist);
	}

	// On the main thread, a running service that plays the same playlist takes the new copy
	private static void takeOver(final Playlist newPlaylist)
	{
		final AudioService service = running;
		if (service != null && newPlaylist != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					service.replacePlaylist(newPlaylist);
				}
			});
		}
	}

	// The current track stays current: it is found in the new playlist by item, then by uri.
	// A play waiting for this playlist starts it.
	private void replacePlaylist(Playlist newPlaylist)
	{
		if (autoPlay && Objects.equals(newPlaylist.id, autoPlayPlaylistId))
		{
			autoPlay = false;
			playlist = newPlaylist;
			play(startIndex);
			return;
		}
		if (playlist == null || playlist == newPlaylist || !playlist.isSameAs(newPlaylist))
		{
			return;
		}
		AudioItem current = playlist.getCurrentItem();
		if (current != null)
		{
			int index = newPlaylist.indexOf(current);
			if (index == -1)
			{
				index = newPlaylist.indexOfUri(current.uri);
			}
			newPlaylist.setCurrentIndex(index);
		}
		playlist = newPlaylist;
	}
}
