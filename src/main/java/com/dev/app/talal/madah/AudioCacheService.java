/*
 * Keeps the in-memory map of cached audio items for the current cache file, starts downloads into
 * it, and reports progress and results to the rest of the process through local broadcasts.
 * Loading, saving, downloading and updating another file's saved state are handed to separate
 * services, and their local broadcasts come back to four inner receivers. Those receivers update
 * the map, the set of pending URIs and the active download count. Maps are also shared by cache
 * file name in a static map, which startSaver fills before starting the saver. While downloads are
 * counted, the service stays in the foreground with a progress notification; when the count drops
 * to zero it saves if anything changed and leaves the foreground.
 */
package com.dev.app.talal.madah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dev.app.talal.madah.AudioCacheMap.DeleteListener;
import com.dev.app.talal.madah.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheRequest methods delegate to cacheMap and check it for null, because onDestroy nulls it
 * while callers may still hold a reference to the service.
 */
public class AudioCacheService extends Service implements CacheRequest {

	private NotificationManager notificationManager;
	/**
	 * Created lazily by getNotificationBuilder and then reused, so each progress update changes
	 * the text and progress of the same builder before building again.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the cache file whose entries cacheMap holds; empty until setCurrentFile or
	 * switchCache assigns it, and every empty-name fallback in onStartCommand resolves to it.
	 */
	private String currentFile = "";
	/**
	 * Read when a save ends, whether it succeeded, was cancelled or failed; if it is non-empty,
	 * that file is loaded and the field is cleared.
	 */
	private String nextFile = "";
	/**
	 * Name of the file whose plain load is in flight. It blocks a second load of the same name and
	 * filters loader broadcasts, and onCreate and each load outcome reset it to empty.
	 */
	private String loadingFile;
	/**
	 * Name of the file whose save is in flight; startSaver skips that name while it is set, and
	 * only saver broadcasts for this name are acted on.
	 */
	private String savingFile;

	/**
	 * Static, so every instance in the process shares it. It is created on the first put.
	 * ConcurrentHashMap rejects null values, which is why putCacheMap turns a null map into a
	 * removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * A null or empty name is ignored; a null map removes the entry for that name instead of
	 * storing it.
	 */
	public static void putCacheMap(String audioCacheFileName, AudioCacheMap audioCacheMap) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (audioCacheMap != null) {
				cacheMaps.put(audioCacheFileName, audioCacheMap);
			} else {
				cacheMaps.remove(audioCacheFileName);
			}
		}
	}
	
	/**
	 * Returns null for an empty name and before the first putCacheMap call has created the static
	 * map.
	 */
	public static AudioCacheMap getCacheMap(String audioCacheFileName) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return null;
		if (cacheMaps != null) {
			return cacheMaps.get(audioCacheFileName);
		}
		return null;
	}

	/**
	 * Set to the current time on each status change and after each applied load; hasChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Takes saveStartTime, not the completion time, when a save succeeds. So a change made while
	 * the save runs still counts as unsaved: start 1000, change 1500, saved at 2000 gives 1000 <
	 * 1500, and hasChanges stays true.
	 */
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * A true boolean stored under NOTFOUND_PREFIX plus a file name makes preload skip that file.
	 */
	private static final String PREFERENCES_NAME = "AudioCacheService";
	private static final String NOTFOUND_PREFIX = "notfound_";

	/**
	 * Saves the current map under currentFile only when something changed since the last completed
	 * save. startSaver further ignores an empty currentFile and a file that is already being
	 * saved.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			long now = System.currentTimeMillis();

			startSaver(currentFile, cacheMap);
		}
	}



	/**
	 * Each receiver is registered in onCreate only while its field is null and unregistered and
	 * cleared in onDestroy, so none is registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;


	/**
	 * Raised by each download call that passes the pending check, and lowered by releaseDownload
	 * or by a terminal broadcast for a counted URI. It is clamped at zero, and reaching zero ends
	 * the foreground state.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in progress. The set is set to null whenever it becomes empty, so null
	 * and empty mean the same thing to isPending.
	 */
	private Set<String> pendingFiles;

	/**
	 * currentFileMsg is true when the broadcast's cache file name equals currentFile. Events
	 * tagged with another file still update this map when the URI is already in it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.AUDIO_CACHE_FILENAME");
			boolean currentFileMsg = false;
			if (audioCacheFileName != null && audioCacheFileName.equals(currentFile)) {
				currentFileMsg = true;
			}

			// Marking the URI pending again here is harmless, because the set keeps one copy of
			// each URI.
			if ("com.dev.app.talal.madah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentFileMsg || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.dev.app.talal.madah.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

					addPending(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}
			// A finished download can take two paths. The current map is updated when the URI
			// belongs to it. Separately, a broadcast tagged with any other file name is passed to
			// updateDownloaded so that file's saved state can record the result.
			if ("com.dev.app.talal.madah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					if (currentFileMsg || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.dev.app.talal.madah.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

						// When asked, fires the caller's PendingIntent once the file is in place;
						// a cancelled PendingIntent is ignored.
						boolean autoplay = intent.getBooleanExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Decided before the URI is removed from pendingFiles, because isPending
						// would return false once it is gone.
						boolean countDownloads = currentFileMsg || isPending(fromUri);
						if (pendingFiles != null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);
						// Only downloads this service counted lower the count, so a stray
						// broadcast cannot end the foreground state early.
						if (countDownloads) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Make sure we have saved the latest updates
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Includes broadcasts with no file name; updateDownloaded itself ignores an
					// empty name, path or URI.
					if (!currentFileMsg) {
						String toPath = intent.getStringExtra("com.dev.app.talal.madah.extra.TO_PATH");
						updateDownloaded(audioCacheFileName, fromUri, toPath, intent);
					}
				}
				return;
			}
			// Shows only the last path segment as the notification text, splitting on '/' first
			// and '\' if there is none: "/data/cache/a.mp3" becomes "a.mp3". Missing byte extras
			// default to 0.
			if ("com.dev.app.talal.madah.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentFileMsg || cacheMap.hasItem(fromUri))) {
					long downloaded = intent.getLongExtra("com.dev.app.talal.madah.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.dev.app.talal.madah.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.dev.app.talal.madah.extra.TO_PATH");
					if (filePath == null) filePath = "";
					int slash = filePath.lastIndexOf('/');
					if (slash < 0) slash = filePath.lastIndexOf('\\');
					if (slash >= 0) filePath = filePath.substring(slash + 1);
					Notification notification = getNotificationBuilder()
							.setContentText(filePath)
							.setProgress(
									(int)total,
									(int)downloaded,
									false
							)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

				return;
			}
			// The URI leaves the pending set and the count only when this service is tracking it,
			// so a cancel for an unknown download does not take a slot.
			if ("com.dev.app.talal.madah.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentFileMsg || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheState.CANCELLED);

					if (currentFileMsg || isPending(fromUri)) {
						if (pendingFiles != null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Make sure we have saved the latest updates
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// Sets the ERROR state, reports the error, then does the same pending and count
			// bookkeeping as a cancel.
			if ("com.dev.app.talal.madah.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentFileMsg || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The message is sent in the file extra
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

						errorIntent.putExtra("com.dev.app.talal.madah.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					if (currentFileMsg || isPending(fromUri)) {
						if (pendingFiles != null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Make sure we have saved the latest updates
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each outcome is matched to savingFile, so results for an earlier save are ignored. Each
	 * clears savingFile and then starts the load that waited in nextFile. Only SAVED moves
	 * lastSaveTime forward, so after a cancel or error hasChanges stays true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.dev.app.talal.madah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
				if (audioCacheFileName != null && audioCacheFileName.equals(savingFile)) {
					lastSaveTime = saveStartTime;
					broadcastSaved(audioCacheFileName);
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
				return;
			}
			if ("com.dev.app.talal.madah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
				if (audioCacheFileName != null && audioCacheFileName.equals(savingFile)) {
					broadcastCancelled(audioCacheFileName);
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
				return;
			}
			if ("com.dev.app.talal.madah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
				if (audioCacheFileName != null && audioCacheFileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load: merge-and-delete loads started by preload, and plain loads
	 * started by loadFile, which are tracked through loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.dev.app.talal.madah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
				if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.talal.madah.extra.MERGE_AND_DELETE", false);
					// The map registered under the other file's name absorbs the current entries
					// and becomes the current map, stored under currentFile. The source file is
					// then deleted, marked not found and dropped from the static map. If no map
					// was registered under that name, nothing changes and no LOADED broadcast is
					// sent.
					if (mergeAndDelete) {
						boolean mergedAndDeleted = false;
						if (audioCacheFileName != null && audioCacheFileName.length() > 0 && !audioCacheFileName.equals(currentFile)) {
							// Try to merge results from another file
							AudioCacheMap sourceMap = getCacheMap(audioCacheFileName);
							if (sourceMap != null) {
								if (sourceMap != null) {
									sourceMap.deleteListener = mapListener;
									sourceMap.statusListener = statusListener;
									if (sourceMap != cacheMap && cacheMap != null) {
										sourceMap.mergeFrom(cacheMap);
									}
									cacheMap = sourceMap;
									putCacheMap(currentFile, cacheMap);
								}

								File file = getFileStreamPath(audioCacheFileName);
								String fileName = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
										}
									}).execute(fileName);
								}

								// Do not pre-load the cache file next time
								markNotFound(AudioCacheService.this, audioCacheFileName);

								if (audioCacheFileName != null && audioCacheFileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(audioCacheFileName);
								}
								mergedAndDeleted = true;
							}
						}

						// Marking a change makes the merged map count as unsaved, so the next
						// saveIfChanged writes it under currentFile.
						if (mergedAndDeleted) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(audioCacheFileName);
						}
					} else {
						// Applied only if the file is still current. loadingFile is cleared only
						// after switchCache. If no map is registered yet, switchCache's own
						// loadFile call sees the same name in loadingFile and does not start a
						// second load.
						if (audioCacheFileName.equals(currentFile)) {
							switchCache(audioCacheFileName, true);

							if (audioCacheFileName.equals(nextFile)) nextFile = "";

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(audioCacheFileName);
							loadingFile = "";
						} else if (audioCacheFileName.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}

				return;
			}
			if ("com.dev.app.talal.madah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
				if (audioCacheFileName != null && audioCacheFileName.equals(loadingFile)) {
					broadcastCancelled(audioCacheFileName);
					loadingFile = "";
				}
				return;
			}
			// For a preload, the missing file is remembered so later preloads skip it. For a plain
			// load, an error is reported only when it matches the load in flight.
			if ("com.dev.app.talal.madah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.talal.madah.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, audioCacheFileName);
				} else {
					if (audioCacheFileName != null && audioCacheFileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
				return;
			}
			// Errors from a preload are neither reported nor marked, so a later preload of that
			// file tries again.
			if ("com.dev.app.talal.madah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.talal.madah.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (audioCacheFileName != null && audioCacheFileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater that updateDownloaded starts. URIs come in the KEY extra.
	 * Each decrement needs isPending, so a URI already released by the downloader receiver is not
	 * counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.dev.app.talal.madah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {

					String toPath = intent.getStringExtra("com.dev.app.talal.madah.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Read before removal, as in the downloader receiver.
					boolean countDownloads = isPending(fromUri);
					if (pendingFiles != null) {
						pendingFiles.remove(fromUri);
						if (pendingFiles.isEmpty()) {
							pendingFiles = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);
					if (countDownloads) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Make sure we have saved the latest updates
							saveIfChanged();
							stopForeground(true);
						}
					}

				}
				return;
			}
			if ("com.dev.app.talal.madah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {

					if (isPending(fromUri)) {
						if (pendingFiles != null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Make sure we have saved the latest updates
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.dev.app.talal.madah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {

					if (isPending(fromUri)) {
						if (pendingFiles != null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Make sure we have saved the latest updates
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Assigned in onCreate. Every outgoing event and every receiver registration goes through it,
	 * so only receivers in this process take part.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * When set, it also receives each status change after the STATUS_CHANGE broadcast.
	 */
	private StatusListener listener;

	/**
	 * Turns the map's deletion results into a DELETED broadcast or an error broadcast with a
	 * formatted message.
	 */
	private DeleteListener mapListener = new DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so mapListener above is already set when this map
	 * is built; moving this line above it would pass null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each change raises lastChangeTime, which makes hasChanges true, and broadcasts the state's
	 * enum name with the URI in the FILE extra.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheState cacheState) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent2 = new Intent();
			intent2.setAction("com.dev.app.talal.madah.AudioCache.broadcast.STATUS_CHANGE");
			intent2.addCategory(Intent.CATEGORY_DEFAULT);

			intent2.putExtra("com.dev.app.talal.madah.extra.STATUS", cacheState.name());
			intent2.putExtra("com.dev.app.talal.madah.extra.FILE", key);
			broadcastManager.sendBroadcast(intent2);

			if (listener != null) {
				listener.onStatusChanged(key, cacheState);
			}
		}
	};



	/**
	 * Each bind gets a new ServiceBinder around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Creates the notification channel used by getNotificationBuilder on API 26 and later,
	 * attaches statusListener to the map and registers the four receivers. Each registration is
	 * guarded by its field, so a repeated call does not register twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		if (Build.VERSION.SDK_INT >= 26) {
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);

			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is replaced, so listeners for this service are never attached to
		// it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}

		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dev.app.talal.madah.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dev.app.talal.madah.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dev.app.talal.madah.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dev.app.talal.madah.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dev.app.talal.madah.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dev.app.talal.madah.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dev.app.talal.madah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dev.app.talal.madah.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dev.app.talal.madah.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.talal.madah.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dev.app.talal.madah.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dev.app.talal.madah.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are removed first, so no broadcast changes state during teardown. Listeners are
	 * detached before the map is dropped, so a map kept in the static cacheMaps no longer calls
	 * into this instance.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while cacheMap is still set, because startSaver needs the map and stores it in the
		// static map for the saver.
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
	 * name is given and do nothing if that is also empty. START and SET_ITEM only make sure the
	 * service is running.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.dev.app.talal.madah.AudioCache.action.START")) {
		} else if (action.equals("com.dev.app.talal.madah.AudioCache.action.SAVE_CACHE")) {

			String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
			if (audioCacheFileName == null || audioCacheFileName.length() == 0) audioCacheFileName = currentFile;
			if (audioCacheFileName != null && audioCacheFileName.length() > 0)
			{
				// With ONLY_IF_CHANGED, the save is skipped unless a change came after the start
				// of the last successful save.
				boolean onlyIfChanged = intent.getBooleanExtra("com.dev.app.talal.madah.extra.ONLY_IF_CHANGED", false);
				if (onlyIfChanged) {
					if (hasChanges()) {
						saveToCache(audioCacheFileName);
					}
				} else {
					saveToCache(audioCacheFileName);
				}
			}
		} else if (action.equals("com.dev.app.talal.madah.AudioCache.action.LOAD_CACHE")) {
			String audioCacheFileName = intent.getStringExtra("com.dev.app.talal.madah.extra.FILENAME");
			if (audioCacheFileName == null || audioCacheFileName.length() == 0) audioCacheFileName = currentFile;
			if (audioCacheFileName != null && audioCacheFileName.length() > 0)
			{
				loadFile(audioCacheFileName);
			}
		} else if (action.equals("com.dev.app.talal.madah.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.dev.app.talal.madah.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dev.app.talal.madah.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dev.app.talal.madah.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, pendingIntent);

		} else if (action.equals("com.dev.app.talal.madah.AudioCache.action.DELETE")) {

			String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// With this value, the system does not restart the service after killing it unless new
		// start intents are waiting.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true asks for onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private void saveToCache(String audioCacheFileName) {
		startSaver(audioCacheFileName, cacheMap);
	}

	/**
	 * The map is stored in the static map under the name before the saver starts. savingFile and
	 * saveStartTime are set so the SAVED broadcast can be matched and lastSaveTime advanced.
	 * ContextCompat starts the service in the foreground form on API 26 and later.
	 */
	private void startSaver(String audioCacheFileName, AudioCacheMap cacheMap) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0 && cacheMap != null && !audioCacheFileName.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);

			putCacheMap(audioCacheFileName, cacheMap);
			intent.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
			savingFile = audioCacheFileName;
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Static so it can run with any Context. apply writes the preference asynchronously.
	 */
	private static void markNotFound(Context context, String audioCacheFileName) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putBoolean(NOTFOUND_PREFIX + audioCacheFileName, true);
				edit.apply();
			}
		}
	}

	/**
	 * With no map registered under the name, a fresh empty map takes over and a plain load is
	 * started. Otherwise the registered map gets this service's listeners and becomes current,
	 * absorbing the current entries first when alreadyLoaded is true. In both cases currentFile
	 * changes last.
	 */
	private void switchCache(String audioCacheFileName, boolean alreadyLoaded) {

		AudioCacheMap sourceMap = getCacheMap(audioCacheFileName);
		if (sourceMap == null) {
			// New file
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(audioCacheFileName, cacheMap);

			loadFile(audioCacheFileName);
		} else {
			// File found
			sourceMap.deleteListener = mapListener;
			sourceMap.statusListener = statusListener;

			if (alreadyLoaded && cacheMap != null && sourceMap != cacheMap) {
				sourceMap.mergeFrom(cacheMap);
			}

			cacheMap = sourceMap;
		}
		currentFile = audioCacheFileName;
	}


	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Ongoing and alerting only once, so repeated progress updates replace the notification
	 * without a new alert.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final void broadcastLoaded(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.talal.madah.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.talal.madah.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.talal.madah.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.talal.madah.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastFileError but with an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(String audioCacheFileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.talal.madah.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.dev.app.talal.madah.extra.FILE", audioCacheFileName);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * All three values must be non-empty. The downloader's extras, including any autoplay flag and
	 * PendingIntent, are copied first, so the three explicit extras set afterwards take precedence
	 * over copied ones.
	 */
	private void updateDownloaded(String audioCacheFileName, String fromUri, String toPath, Intent originalIntent) {

		if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
				fromUri != null && !fromUri.isEmpty() &&
				toPath != null && !toPath.isEmpty()) {
			Intent intent = new Intent("com.dev.app.talal.madah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

			if (originalIntent != null) {
				intent.putExtras(originalIntent.getExtras());
			}

			intent.putExtra("com.dev.app.talal.madah.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
			intent.putExtra("com.dev.app.talal.madah.extra.KEY", fromUri);
			intent.putExtra("com.dev.app.talal.madah.extra.PATH", toPath);

			ContextCompat.startForegroundService(this, intent);
		}
	}

	final boolean isPending(String fromUri) {
		return (pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri));
	}

	/**
	 * A small ArraySet is created on first use; adding a URI already present changes nothing.
	 */
	private void addPending(String fromUri) {
		if (pendingFiles == null) {
			pendingFiles = new ArraySet<>();
		}
		pendingFiles.add(fromUri);
	}

	/**
	 * Unlike the receivers' terminal paths, this does not save when the count reaches zero,
	 * because no download was queued.
	 */
	private void releaseDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	/**
	 * Asks the loader to merge another file's saved state into the current map, unless that file
	 * was marked not found or is already current. The name must not be null.
	 */
	@Override
	public void preload(String audioCacheFileName) {
		if (audioCacheFileName .length() > 0) {
			boolean notFound = false;

			if (audioCacheFileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (preferences != null) {
					String key = NOTFOUND_PREFIX + audioCacheFileName;
					notFound = preferences.getBoolean(key, false);
				}
			}

			if (!notFound && !audioCacheFileName.equals(currentFile)) {
				// Load the other saved state
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
				intent.putExtra("com.dev.app.talal.madah.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Ignores a file already being loaded. A queued nextFile with the same name is cleared because
	 * this load replaces it.
	 */
	final void loadFile(String audioCacheFileName) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0 && !audioCacheFileName.equals(loadingFile)) {

			Intent intent = new Intent(this, AudioCacheLoader.class);

			intent.putExtra("com.dev.app.talal.madah.extra.FILENAME", audioCacheFileName);
			loadingFile = audioCacheFileName;
			startService(intent);

			if (audioCacheFileName.equals(nextFile)) {
				nextFile = "";
			}
		}
	}

	@Override
	public void setProgress2(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public void setItemStatus(String fromUri, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	/**
	 * Queues without overwrite, autoplay or a PendingIntent, with the same result as download.
	 */
	@Override
	public boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached on disk, or newly queued. It
	 * returns false when there is no map, the URI is empty or the device is offline.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		if (isPending(fromUri)) return true;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The count and the foreground notification are raised before validation. Paths that
		// return without queueing a download lower activeDownloads again.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);


		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			// A cached entry whose file is missing on disk falls through and is downloaded again.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				File checkFile = new File(toPath);

				if (checkFile.exists()) {
					cacheMap.setStatus(fromUri, CacheState.READY);

					broadcastAlreadyInCache(fromUri, toPath);
					releaseDownload();
					return true;
				}
			}
			// Offline requests and invalid input reach releaseDownload below, which undoes the
			// count raised above.
			if (NetworkUtils.isOnline()) {
				cacheMap.setStatus(fromUri, CacheState.QUEUED);
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();

				String toPath = cacheMap.makePath(fromUri);
				cacheMap.setPath(fromUri, toPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", fromUri);
				intent.putExtra("com.dev.app.talal.madah.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.dev.app.talal.madah.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY", autoplay);
				// Tags the request with currentFile, so the receivers can tell whether a result
				// belongs to the file that is current when it arrives.
				intent.putExtra("com.dev.app.talal.madah.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.dev.app.talal.madah.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) intent.putExtra("com.dev.app.talal.madah.extra.AUTOPLAY_INTENT", pendingIntent);
				// The overwrite argument only skips the cached-file check above; the downloader is
				// always sent false.
				intent.putExtra("com.dev.app.talal.madah.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");

				intent.putStringArrayListExtra("com.dev.app.talal.madah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);

				// DOWNLOADING broadcasts add the same URI again, which the set ignores.
				addPending(fromUri);
				return true;
			}
		}
		releaseDownload();
		return false;
	}

	/**
	 * Only queued or downloading items are cancelled. The pending set and count are updated later
	 * by the downloader's CANCELLED broadcast.
	 */
	@Override
	public void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheState status = cacheMap.getStatus(fromUri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.dev.app.talal.madah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dev.app.talal.madah.extra.FROM_URI", fromUri);
				intent.putExtra("com.dev.app.talal.madah.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dev.app.talal.madah.extra.AUDIO_CACHE_FILENAME", currentFile);

				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached entry, even when its path is empty. The file is deleted
	 * asynchronously, so the map update and the broadcast happen later in the callback.
	 */
	@Override
	public boolean deleteCachedFile(final String fromUri) {
		// The deletion is local, so it does not need the network.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (cacheMap.isCached(fromUri)) {
				final String path = cacheMap.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								if (success) {
									// The callback may run after onDestroy has set cacheMap to
									// null, so it checks again before updating.
									if (cacheMap != null) {
										cacheMap.setDownloaded(fromUri, false);
										cacheMap.setStatus(fromUri, CacheState.READY);
									}

									broadcastDeleted(fromUri, path);
								} else {
									broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// A file already missing from disk only resets the entry; nothing is
						// broadcast.
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setStatus(fromUri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * After onDestroy, this returns CacheItem.empty() instead of null.
	 */
	@Override
	public CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}
		return false;
	}

	@Override
	public boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	@Override
	public String getCachePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	/**
	 * An empty name is ignored and the current name is a no-op. The first file adopts the
	 * registered map with the current entries merged in. Otherwise the current map is stored and
	 * saved under the old name, then the switch runs with merging off, so old entries do not move
	 * into the new file's map.
	 */
	@Override
	public void setCurrentFile(String audioCacheFileName) {
		if (audioCacheFileName.length() <= 0) return;

		// update the previous one
		boolean saved = false;
		if (cacheMap != null) {
			if (audioCacheFileName.equals(currentFile)) return;

			if (currentFile == null || currentFile.length() <= 0)
			{
				switchCache(audioCacheFileName, true);
				return;
			}

			putCacheMap(currentFile, cacheMap);
			saveToCache(currentFile);
		}

		switchCache(audioCacheFileName, saved);
	}
}
