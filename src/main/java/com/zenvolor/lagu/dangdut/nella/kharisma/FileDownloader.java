/*
 * Downloads one URL at a time into a local file on the IntentService worker, reporting through
 * broadcasts keyed by FROM_URI. A CANCEL is caught in onStartCommand on the main thread, because
 * the worker is busy with the very download it targets. It sets a volatile flag that the copy loop
 * checks after each read. A response other than 200, or a type in the refused list, sends ERROR
 * before any file is written. A cancelled or failed copy deletes its partial file.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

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
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one intent at a time on a worker thread, and tells of
 * it by the DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts. An answer of one of the
 * UNACCEPTABLE_MIME_TYPES is refused. CANCEL, with the FROM_URI being downloaded, stops it.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.";
	private static final String EXTRA = "com.zenvolor.lagu.dangdut.nella.kharisma.extra.";

	/**
	 * The key being downloaded, and whether a CANCEL came for it. Written on both threads.
	 */
	private volatile String currentKey;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is taken here on the main thread, as the download it stops holds the worker
		// thread. It is still queued, and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String key = intent.getStringExtra(EXTRA + "FROM_URI");
			// A CANCEL for a key that isn't downloading right now does nothing, even if that key
			// is still queued.
			if (key != null && key.equals(currentKey)) {
				cancelled = true;
			}
		}
		// Every intent is still queued, CANCEL included; onHandleIntent skips it later.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String key = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		// The flag is reset before currentKey is set. A CANCEL that matches the new key can then
		// no longer be erased by this reset.
		cancelled = false;
		currentKey = key;
		File file = new File(path);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(key).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200, such as 206 or a redirect left unfollowed, ends as ERROR
			// with the code in the message.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(key, getString(R.string.download_failed, code));
				return;
			}
			// The type is compared without its parameters, such as "; charset=utf-8".
			String type = connection.getContentType();
			// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes "",
			// which is refused only if the list holds "".
			type = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US));
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				broadcastError(key, getString(R.string.download_refused, type));
				return;
			}
			// DOWNLOADING is sent once before copying; no progress is broadcast during the copy.
			broadcast("DOWNLOADING", key, path);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// The flag is checked after each read of up to 8192 bytes, so a cancel takes
				// effect within one read. A read stalled on the network delays it.
				for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			}
			// A cancelled download is deleted and reported as CANCELLED, not ERROR.
			if (cancelled) {
				file.delete();
				broadcast("CANCELLED", key, path);
			} else {
				Intent done = broadcastIntent("DOWNLOADED", key, path);
				// AUTOPLAY is passed through only on DOWNLOADED.
				done.putExtra(EXTRA + "AUTOPLAY", autoplay);
				sendBroadcast(done);
			}
		} catch (IOException e) {
			// a partly written file is not left in the cache
			file.delete();
			// The message is the exception's toString, its class name and message.
			broadcastError(key, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in finally, so the early returns also leave no key for a later CANCEL to
			// match.
			currentKey = null;
		}
	}

	/**
	 * Every broadcast but ERROR carries FROM_URI and TO_PATH. ERROR carries FROM_URI and a message
	 * instead.
	 */
	private Intent broadcastIntent(String name, String key, String path) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", key);
		intent.putExtra(EXTRA + "TO_PATH", path);
		return intent;
	}

	private void broadcast(String name, String key, String path) {
		sendBroadcast(broadcastIntent(name, key, path));
	}

	private void broadcastError(String key, String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", key);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
