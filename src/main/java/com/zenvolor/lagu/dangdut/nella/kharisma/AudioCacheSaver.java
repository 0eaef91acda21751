/*
 * Saves the audio cache map from the intent as UTF-8 JSON text in a private app file, one intent
 * at a time on the IntentService worker thread. It then broadcasts the result with the filename,
 * so a receiver can tell which save it concerns. onDestroy sets the volatile cancelled flag from
 * the main thread. onHandleIntent reads that flag once, before it opens the file, so a write
 * already under way always runs to its end.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's storage, on a worker thread, and
 * broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUDIO_CACHE");
		// ERROR is the default: a missing or empty filename, a missing map, or an IOException or
		// JSONException leaves it, and the broadcast then ends in ERROR.
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && map != null) {
			if (cancelled) {
				result = "CANCELLED";
			} else {
				// MODE_PRIVATE truncates an existing file, so each save replaces the previous one
				// whole.
				try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
					result = "SAVED";
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Intent done = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
