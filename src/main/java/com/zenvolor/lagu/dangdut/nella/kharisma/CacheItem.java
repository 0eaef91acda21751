/*
 * Holds the mutable state of one cache entry: file path, whether it is kept, status, download
 * percent and resume position. These are public fields written directly by the cache and its
 * users. empty() returns one shared instance for keys with no entry.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * One entry of the audio cache: where its file goes, whether the file is kept in the cache, and
 * the state of its download or of its playback.
 */
public class CacheItem {

	/**
	 * The states of an entry: its download (QUEUED, DOWNLOADING, then DOWNLOADED, CANCELLED or
	 * ERROR; READY when its file is there or it streams), then the playing states the screens set.
	 */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * Shared by every empty() caller, so writing its fields changes them for all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The cache file's path, "" until one is made. */
	public String path = "";
	/** Whether the file is in the cache. */
	public boolean persisted;
	public CacheState status = CacheState.NONE;
	/** How much of the file is downloaded, in percent. */
	public int progress;
	/** Where playback resumes, in milliseconds. */
	public int position;

	/**
	 * The item that stands for no entry.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
