/*
 * Declares the key-based view of the audio cache, keyed by the file's URI. Readers get an entry's
 * path, status and whether it is kept. Each setter creates the entry when the key has none. A
 * Listener given to setListener hears every status change, with its key.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * The audio cache as its users see it: entries by key (the file's URI) with their cache path and
 * state. The map implements it, and the cache service hands it on to its map.
 */
public interface CacheLoader {

	/**
	 * Told of every change of an entry's state.
	 */
	interface Listener {
		/**
		 * The key is the URI the entry is stored under, as passed to the setters.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	String getDirectory();

	/** The entry, or CacheItem.empty() if there is none. */
	CacheItem getItem(String key);

	boolean hasEntry(String key);

	/** Whether the entry's file is in the cache. */
	boolean isCached(String key);

	String getPath(String key);

	CacheItem.CacheState getStatus(String key);

	String getFileName(String key);

	// The setters make the entry when there is none.
	void setPersisted(String key, boolean persisted);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState status);

	void setStatusWithProgress(String key, int progress, CacheItem.CacheState status);

	void setPlaybackPosition(String key, int position);

	/** A path in the cache directory for the key's file. */
	String createPath(String key);

	void setTargetPath(String key, String path);

	void setListener(Listener listener);
}
