/*
 * Runs on the IntentService worker thread. Each request names a file, which is read whole as UTF-8
 * JSON and parsed into an AudioCacheMap. The result is announced by broadcast, not returned, and
 * the action suffix tells which outcome happened. A stop during the work shows up through the
 * volatile flag that onDestroy sets.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map from the file FILENAME in the app's storage, on a worker thread, and
 * broadcasts LOADED with the map as AUDIO_CACHE, CANCELLED (the service was stopped first) or
 * ERROR, each with the FILENAME. A file not saved yet holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * onDestroy writes this flag on the main thread and the worker reads it, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
		AudioCacheMap map = null;
		// The result starts as ERROR, so a missing or empty filename, or any read or parse
		// failure, ends in an ERROR broadcast with no map.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			try {
				map = (file.exists() ? AudioCacheMap.fromJson(new JSONObject(read(file))) : new AudioCacheMap());
				// The flag is checked only after the whole file has been read and parsed; the read
				// itself is never interrupted.
				result = (cancelled ? "CANCELLED" : "LOADED");
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent done = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME", filename);
		if ("LOADED".equals(result)) {
			done.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(done);
	}

	private static String read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
