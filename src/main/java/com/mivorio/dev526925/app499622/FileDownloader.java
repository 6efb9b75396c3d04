/*
 * Downloads run one at a time on the IntentService worker. Each intent names the source URI and
 * the target path, plus an optional Accept header, a list of unacceptable MIME types and an
 * autoplay flag. Cancellation crosses threads through the volatile cancelledUri: onStartCommand
 * sets it on the main thread and the copy loop checks it after each read. Each download ends in
 * exactly one result broadcast carrying both the URI and the path.
 */
package com.mivorio.dev526925.app499622;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches one URI over HTTP into a file for each queued intent, on the IntentService worker
 * thread, and reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR as broadcasts. CANCEL is
 * acted on in onStartCommand, on the main thread, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.mivorio.dev526925.app499622.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "com.mivorio.dev526925.app499622.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.mivorio.dev526925.app499622.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev526925.app499622.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev526925.app499622.FileDownloader.broadcast.ERROR";
	static final String EXTRA_FROM_URI = "com.mivorio.dev526925.app499622.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.mivorio.dev526925.app499622.extra.TO_PATH";

	/** The URI whose download is to stop; each download clears it as it starts. */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This is set before the intent joins the queue, so a download that is already running
			// sees it at its next read.
			cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An HTTP status other than 2xx, a Content-Type that starts with one of the unacceptable MIME
	 * types, or a failed transfer ends in ERROR with ERROR_MESSAGE; the partial file is removed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		cancelledUri = null;
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev526925.app499622.extra.UNACCEPTABLE_MIME_TYPES");
		sendBroadcast(broadcastIntent(BROADCAST_DOWNLOADING, fromUri, toPath));
		// Prepared as DOWNLOADED up front and replaced only on cancel or error, so the autoplay
		// flag is carried only by the success broadcast.
		Intent result = broadcastIntent(BROADCAST_DOWNLOADED, fromUri, toPath);
		result.putExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", false));
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev526925.app499622.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while 304
			// gives 3 and 404 gives 4, which throw.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableTypes != null) {
				for (String unacceptable : unacceptableTypes) {
					// A prefix match, so the entry text/html also rejects text/html;
					// charset=utf-8.
					if (type.startsWith(unacceptable)) {
						throw new IOException("Unacceptable MIME type " + type);
					}
				}
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// The cancel check comes after each read, so once cancelledUri is set, the chunk
				// just read is dropped and the loop ends; at most one 8192-byte buffer is read
				// after a cancel.
				for (int n; (n = in.read(buffer)) != -1 && !fromUri.equals(cancelledUri); ) {
					out.write(buffer, 0, n);
				}
			}
			// Checked after both streams are closed, so the partial file is deleted only once
			// nothing holds it open for writing.
			if (fromUri.equals(cancelledUri)) {
				file.delete();
				result = broadcastIntent(BROADCAST_CANCELLED, fromUri, toPath);
			}
		} catch (IOException | ClassCastException e) {
			file.delete();
			result = broadcastIntent(BROADCAST_ERROR, fromUri, toPath);
			result.putExtra("com.mivorio.dev526925.app499622.extra.ERROR_MESSAGE", e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		sendBroadcast(result);
	}

	private static Intent broadcastIntent(String action, String fromUri, String toPath) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		return broadcastIntent;
	}
}
