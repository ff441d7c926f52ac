package com.dev.app.talal.madah;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An album's tracks in play order, with the current track and the repeat and shuffle modes.
 * The id names the screen that owns the playlist, the name the playlist itself.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** Why the playlist moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason
	{
		MANUAL, AUTOMATIC
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	public String id;
	public String name;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String description;
	public String author;
	public String category;
	public String artwork;
	/** The asset folder that asset tracks' uris are relative to; empty when they hold the path. */
	public String folder = "";
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	/** Called by the screens before they compare playlists; there is nothing to prepare. */
	public static void prepare()
	{
	}

	/** Whether an album's arrays name a folder, so that its playlist has to be expanded. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length; i++)
		{
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FOLDER && files[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (Objects.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** Whether other is this very playlist object. */
	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/** Whether other is the same playlist (same owner and name), whatever its tracks. */
	public boolean isSameAs(Playlist other)
	{
		return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}

	/** Whether other holds the same tracks in the same order. */
	public boolean hasSameTracks(Playlist other)
	{
		if (other == null || other.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).matches(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next track and returns whether there is one to play. At the end of a track
	 * ONE_TRACK plays it again; past the last track ALL_TRACKS starts over (in a new order when
	 * shuffling) and OFF stops.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS)
		{
			return false;
		}
		currentIndex = -1;
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			shuffle();
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track; before the first one only ALL_TRACKS goes round to the last. */
	public boolean previous()
	{
		if (currentIndex > 0)
		{
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
		{
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/** Puts the tracks in a random order; the current track comes first and stays current. */
	public void shuffle()
	{
		if (isValidIndex(currentIndex))
		{
			Collections.swap(items, 0, currentIndex);
			Collections.shuffle(items.subList(1, items.size()));
			currentIndex = 0;
		}
		else
		{
			Collections.shuffle(items);
		}
	}

	/**
	 * Builds a playlist from an album's four arrays (files, titles, descriptions, track types).
	 * A FOLDER track stands for the files of that folder on external storage, one track each.
	 */
	public static class PlaylistExpander
	{
		private enum ExpanderState
		{
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		public String id;
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String category;
		public String artwork;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile ExpanderState state = ExpanderState.PENDING;

		/** A playlist owned by the given screen. */
		public PlaylistExpander(Context context)
		{
			id = context.getClass().getName();
		}

		/** A playlist that takes over another's id and name. */
		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == ExpanderState.PENDING)
			{
				state = ExpanderState.RUNNING;
			}
			for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++)
			{
				AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (type == AudioItem.TrackType.FOLDER)
				{
					addFolder(new File(Environment.getExternalStorageDirectory(), files[i]), descriptions[i]);
				}
				else
				{
					items.add(new AudioItem(titles[i], files[i], descriptions[i], "", "", "", type));
				}
			}
			if (state == ExpanderState.RUNNING)
			{
				state = ExpanderState.FINISHED;
			}
			return this;
		}

		// The folder's files in name order, titled by their names; a missing folder adds none
		private void addFolder(File folder, String description)
		{
			File[] files = folder.listFiles();
			if (files == null)
			{
				return;
			}
			Arrays.sort(files);
			for (File file : files)
			{
				String fileName = file.getName();
				if (file.isFile() && !fileName.startsWith("."))
				{
					int dot = fileName.lastIndexOf('.');
					String title = dot > 0 ? fileName.substring(0, dot) : fileName;
					items.add(new AudioItem(title, file.getAbsolutePath(), description, "", "", "",
							AudioItem.TrackType.FILE));
				}
			}
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			return playlist;
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == ExpanderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == ExpanderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist file (JSON) in the app's internal storage. load reads the file
	 * and its timestamp, the time it was saved; readPlaylist then gives the playlist.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					bytes.write(buffer, 0, n);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		public Playlist readPlaylist(Context context) throws IOException
		{
			try
			{
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject item = array.getJSONObject(i);
					items.add(new AudioItem(string(item, "title"), string(item, "uri"), string(item, "description"),
							string(item, "album"), string(item, "artist"), string(item, "year"),
							AudioItem.TrackType.valueOf(item.getString("type"))));
				}
				Playlist pl = new Playlist(items);
				pl.id = string(json, "id");
				pl.name = string(json, "name");
				pl.source = PlaylistSource.valueOf(json.getString("source"));
				pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				pl.description = string(json, "description");
				pl.author = string(json, "author");
				pl.category = string(json, "category");
				pl.artwork = string(json, "artwork");
				pl.folder = string(json, "folder");
				pl.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
				pl.currentIndex = json.getInt("currentIndex");
				return pl;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("source", playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("artwork", playlist.artwork)
						.put("folder", playlist.folder).put("playerState", playlist.playerState.name())
						.put("currentIndex", playlist.currentIndex).put("items", array);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		// A loader cancelled meanwhile stays cancelled
		private void finish()
		{
			if (state == LoaderState.LOADING || state == LoaderState.SAVING)
			{
				state = LoaderState.FINISHED;
			}
		}

		private static String string(JSONObject json, String key) throws JSONException
		{
			return json.has(key) ? json.getString(key) : null;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}
	}
}
