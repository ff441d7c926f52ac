package com.dev.app.talal.madah;

import android.net.Uri;

import com.dev.app.talal.madah.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by track URI; setting a value adds the item. The workers
 * save, load and update maps on their own threads, so every operation holds the map's lock.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public StatusListener statusListener;

	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem obtainItem(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/** Only a change of state is told to the status listener. */
	public synchronized void setStatus(String key, CacheState state) {
		CacheItem item = obtainItem(key);
		if (item.state != state) {
			item.state = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtainItem(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		obtainItem(key).progress = progress;
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	public String getDirectory() {
		return new File(MadahApplication.context.getCacheDir(), "audio").getPath();
	}

	/** A path in the cache folder for the URI: its hash, then its last segment in safe characters. */
	public String makePath(String key) {
		String name = Integer.toHexString(key.hashCode());
		String lastSegment = Uri.parse(key).getLastPathSegment();
		if (lastSegment != null) {
			name += "_" + lastSegment.replaceAll("[^\\w.-]", "_");
		}
		return new File(getDirectory(), name).getPath();
	}

	/** Keeps the file's name; its folder is the cache folder. */
	public synchronized void setPath(String key, String path) {
		obtainItem(key).fileName = new File(path).getName();
	}

	/**
	 * The path in the cache folder of the item's file, where key is the item's URI, or of the file
	 * that key names (the screens pass a CacheItem's fileName). Empty when there is no name.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		String name = (item != null) ? item.fileName : key;
		if (name == null || name.length() == 0) return "";
		return new File(getDirectory(), name).getPath();
	}

	/** Adds the other map's items; they replace this map's items of the same URI. */
	public void mergeFrom(AudioCacheMap other) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AudioCacheMap copy;
		try {
			other.write(bytes);
			copy = read(new ByteArrayInputStream(bytes.toByteArray()));
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		synchronized (this) {
			items.putAll(copy.items);
		}
	}

	public synchronized void write(OutputStream out) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(items);
		objects.flush();
	}

	@SuppressWarnings("unchecked")
	public static AudioCacheMap read(InputStream in) throws IOException, ClassNotFoundException {
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		cacheMap.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
		return cacheMap;
	}
}
