/*
 * Gives fixed answers about the audio cache: a folder path under the shared external storage, a
 * check that this storage is mounted, and two switches. The switches are constants that are true
 * here. The class is static only, and its private constructor keeps it from being instantiated.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.os.Environment;

import java.io.File;

/**
 * The audio cache's settings: where the cache lives, and this app's choices of keeping downloaded
 * files and resuming queued downloads.
 */
public final class CacheSettings {

	private static final boolean OFFLINE_CACHING = true;
	private static final boolean DOWNLOAD_QUEUE = true;

	private CacheSettings() {
	}

	/**
	 * The cache folder: the app's own cache folder on the shared storage.
	 */
	public static String getCacheDirectory() {
		// The path is built even when storage is unmounted, so isStorageAvailable is the check to
		// make before using it.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenvolor.lagu.dangdut.nella.kharisma/cache/audio").getPath();
	}

	/**
	 * Whether the shared storage is there to write to.
	 */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts. Read-only or removed storage gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether downloaded files are kept in the cache to play offline.
	 */
	public static boolean isOfflineCachingEnabled() {
		return OFFLINE_CACHING;
	}

	/**
	 * Whether downloads left queued are started again.
	 */
	public static boolean isDownloadQueueEnabled() {
		return DOWNLOAD_QUEUE;
	}
}
