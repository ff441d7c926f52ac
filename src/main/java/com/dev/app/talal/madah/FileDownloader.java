/*
 * An IntentService runs onHandleIntent for one intent at a time on a worker thread, in arrival
 * order, while onStartCommand runs on the main thread as each intent arrives. Cancel requests are
 * recorded in onStartCommand, so a download already running or still queued can see them through
 * the concurrent map. A download checks for cancellation before it connects and again before each
 * buffer it reads. Every outcome broadcast copies the request's extras, so receivers can tell
 * which URI and path it concerns.
 */
package com.dev.app.talal.madah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL
 * action cancels the downloads of its FROM_URI requested up to its TIMESTAMP, the running one
 * included.
 */
public class FileDownloader extends IntentService {

	/** Cancel times by URI; the download thread reads them. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	/**
	 * The name is given to the service's worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded here, as it arrives, rather than after the downloads queued before it
		if ("com.dev.app.talal.madah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI"),
					intent.getLongExtra("com.dev.app.talal.madah.extra.TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent) {
		// A missing TIMESTAMP counts as 0 on both sides. For example, a cancel stamped 2000 stops
		// requests stamped up to 2000, but a request stamped 2500 and queued after it still runs;
		// with no cancel recorded for the URI, nothing is cancelled.
		Long cancelTime = cancelTimes.get(intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI"));
		return cancelTime != null && cancelTime >= intent.getLongExtra("com.dev.app.talal.madah.extra.TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel time was already recorded when the intent arrived, so the worker has nothing
		// left to do.
		if ("com.dev.app.talal.madah.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

		String fromUri = intent.getStringExtra("com.dev.app.talal.madah.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.dev.app.talal.madah.extra.TO_PATH"));
		// A request cancelled while it waited in the queue skips the connection and gets only a
		// CANCELLED broadcast, never DOWNLOADING.
		boolean cancelled = isCancelled(intent);
		if (!cancelled) {
			broadcast(createBroadcast("com.dev.app.talal.madah.FileDownloader.broadcast.DOWNLOADING", intent));

			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", intent.getStringExtra("com.dev.app.talal.madah.extra.ACCEPT_HEADER"));
				int responseCode = connection.getResponseCode();
				// Any status other than 200 is turned into an IOException, so it takes the same
				// ERROR path as a failed connection.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException(responseCode + " " + connection.getResponseMessage());
				}
				String contentType = connection.getContentType();
				ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dev.app.talal.madah.extra.UNACCEPTABLE_MIME_TYPES");
				for (String mimeType : unacceptableMimeTypes) {
					// This is a prefix match, so listing "text/html" also rejects "text/html;
					// charset=utf-8".
					if (contentType != null && contentType.startsWith(mimeType)) {
						throw new IOException(contentType);
					}
				}

				// HttpURLConnection reports -1 when the length is unknown, and that -1 is sent on
				// as TOTAL_BYTES.
				long total = connection.getContentLength();
				long downloaded = 0;
				long lastProgressTime = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int count;
					// On cancel the loop ends with cancelled set and the streams close, and
					// control falls through to the CANCELLED branch below.
					while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						downloaded += count;

						// At most two a second: each one updates the notification
						long now = System.currentTimeMillis();
						// Because lastProgressTime starts at 0, the first chunk always sends a
						// progress broadcast.
						if (now - lastProgressTime >= 500) {
							lastProgressTime = now;
							Intent progress = createBroadcast("com.dev.app.talal.madah.FileDownloader.broadcast.PROGRESS", intent);
							progress.putExtra("com.dev.app.talal.madah.extra.PROGRESS_BYTES", downloaded);
							progress.putExtra("com.dev.app.talal.madah.extra.TOTAL_BYTES", total);
							broadcast(progress);
						}
					}
				}
			} catch (IOException e) {
				// This removes any partly written file; the return skips the DOWNLOADED and
				// CANCELLED broadcasts.
				file.delete();
				Intent error = createBroadcast("com.dev.app.talal.madah.FileDownloader.broadcast.ERROR", intent);
				error.putExtra("com.dev.app.talal.madah.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri, e.getMessage()));
				broadcast(error);
				return;
			} finally {
				// This runs on the error return as well.
				if (connection != null) connection.disconnect();
			}
		}

		if (cancelled) {
			file.delete();
			broadcast(createBroadcast("com.dev.app.talal.madah.FileDownloader.broadcast.CANCELLED", intent));
		} else {
			broadcast(createBroadcast("com.dev.app.talal.madah.FileDownloader.broadcast.DOWNLOADED", intent));
		}
	}

	private Intent createBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Passes on FROM_URI, TO_PATH and the other request extras to the receivers.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent intent) {
		// Only receivers registered in this app get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
