/*
 * Downloads run in arrival order on the IntentService's single worker thread, while CANCEL
 * requests are also recorded at once on the main thread in a shared concurrent map. Each download
 * checks that map for its uri between reads, comparing the cancel's TIMESTAMP with its own. Bytes
 * go to a ".part" file, which is renamed to TO_PATH on success. Every reply copies all of the
 * request's extras, so receivers can tell requests apart by FROM_URI and TIMESTAMP.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and answers by local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A
 * response of an UNACCEPTABLE_MIME_TYPES type is refused. The file is written under a temporary
 * name and takes its own name only when complete. A CANCEL request stops the downloads of its uri
 * requested before it, running or queued.
 */
public class FileDownloader extends IntentService {

	static final String PREFIX = "com.elravia.new_music_marwa_loud.FileDownloader.",
			EXTRA = "com.elravia.new_music_marwa_loud.extra.";

	/**
	 * Uri to the TIMESTAMP of its latest CANCEL request.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is noted here, on the main thread, because the worker thread is busy with the
	 * download it cancels.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// A CANCEL without TIMESTAMP stores 0, which stops only downloads whose own TIMESTAMP
			// is 0 or missing.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		// The CANCEL still joins the worker queue, where onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelled = cancels.get(uri);
		// A cancel stamped at or after a download's TIMESTAMP stops it: cancel 200 stops downloads
		// stamped 100 or 200, but not one stamped 300.
		return cancelled != null && cancelled >= timestamp;
	}

	private Intent reply(String name, Intent request) {
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// Without OVERWRITE, an existing file is reported DOWNLOADED without any request and
		// without PROGRESS.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			send(reply("DOWNLOADED", intent));
			return;
		}
		send(reply("DOWNLOADING", intent));
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Asking for the content type connects and reads the response headers, so a refused
			// type is caught before any body is read.
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unacceptable_mime_type, type)));
				return;
			}
			// -1 when the server sends no length, and passed on unchanged as TOTAL_BYTES.
			long total = connection.getContentLength();
			long bytes = 0;
			long shown = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				// The cancel check runs before every read, so a cancel takes effect between
				// buffers.
				for (int n; !isCancelled(fromUri, timestamp) && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					// At most two progress replies a second
					if (SystemClock.uptimeMillis() - shown >= 500) {
						shown = SystemClock.uptimeMillis();
						send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (isCancelled(fromUri, timestamp)) {
				send(reply("CANCELLED", intent));
			} else {
				// A failed rename reports ERROR without an ERROR_MESSAGE extra.
				send(reply(part.renameTo(file) ? "DOWNLOADED" : "ERROR", intent));
			}
		} catch (IOException e) {
			send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		} finally {
			// After a successful rename there is no .part file left, so this only removes what a
			// cancel, an error or a refusal left behind.
			part.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
