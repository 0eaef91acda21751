/*
 * Keeps one mutable CacheItem per key and answers the CacheLoader queries from it. Reads never add
 * entries: a missing or null key yields CacheItem.empty(). Every setter goes through entry, which
 * creates the entry on first use. Only setStatus notifies the listener, and only when the status
 * really changes. The JSON and parcel forms carry the same six fields per entry.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvolor.lagu.dangdut.nella.kharisma.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by key (the file's URI). It travels between the cache service and its
 * saver and loader as a parcel, and is stored as JSON. The screens' sync tasks read it off the
 * main thread, so the entries are kept in a concurrent map.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * There is at most one listener: setListener replaces it, and null turns notification off.
	 */
	private CacheLoader.Listener listener;

	public AudioCacheMap() {
	}

	// the entry for the key, made if there is none
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public String getDirectory() {
		return CacheSettings.getCacheDirectory();
	}

	@Override
	public CacheItem getItem(String key) {
		// The null key is checked here because ConcurrentHashMap throws on a null key.
		CacheItem item = (key == null ? null : items.get(key));
		return (item == null ? CacheItem.empty() : item);
	}

	@Override
	public boolean hasEntry(String key) {
		return key != null && items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).persisted;
	}

	@Override
	public String getPath(String key) {
		return getItem(key).path;
	}

	@Override
	public CacheState getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getFileName(String key) {
		String path = getPath(key);
		return (path.length() == 0 ? "" : new File(path).getName());
	}

	@Override
	public void setPersisted(String key, boolean persisted) {
		entry(key).persisted = persisted;
	}

	@Override
	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	@Override
	public void setStatus(String key, CacheState status) {
		CacheItem item = entry(key);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	@Override
	public void setStatusWithProgress(String key, int progress, CacheState status) {
		// Progress is stored before setStatus, so a listener told of the new status already sees
		// the new progress.
		entry(key).progress = progress;
		setStatus(key, status);
	}

	@Override
	public void setPlaybackPosition(String key, int position) {
		entry(key).position = position;
	}

	@Override
	public String createPath(String key) {
		// The key's hash keeps apart files of the same name from different places.
		String name = Uri.parse(key).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and hyphen become underscores, so
		// "my song (1).mp3" becomes "my_song__1_.mp3". A URI with no path segment gives an empty
		// name.
		name = (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
		// The hash is written as unsigned hex (for example, -1 gives ffffffff), then joined by an
		// underscore to the cleaned name under the cache directory.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	@Override
	public void setTargetPath(String key, String path) {
		entry(key).path = path;
	}

	@Override
	public void setListener(CacheLoader.Listener l) {
		listener = l;
	}

	JSONObject toJson() throws JSONException {
		JSONArray entries = new JSONArray();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			entries.put(new JSONObject()
					.put("key", e.getKey())
					.put("path", item.path)
					.put("persisted", item.persisted)
					.put("status", item.status.name())
					.put("progress", item.progress)
					.put("position", item.position));
		}
		return new JSONObject().put("items", entries);
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		// Every field is required. A missing one throws JSONException, and an unknown status name
		// throws IllegalArgumentException from valueOf, which the loader catches.
		JSONArray entries = json.getJSONArray("items");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.getJSONObject(i);
			// Because this goes through entry, a key repeated in the array reuses one entry and
			// the later values win.
			CacheItem item = map.entry(e.getString("key"));
			item.path = e.getString("path");
			item.persisted = e.getBoolean("persisted");
			item.status = CacheState.valueOf(e.getString("status"));
			item.progress = e.getInt("progress");
			item.position = e.getInt("position");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first so that createFromParcel knows how many entries to read. The field
		// order below must match the reads there exactly.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			out.writeInt(item.persisted ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.position);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads the count, then each entry's fields in the order writeToParcel wrote them. The
			// listener is never carried across.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.persisted = in.readInt() != 0;
				item.status = CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
