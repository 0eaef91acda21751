/*
 * Runs an Android service that owns a map of audio cache entries keyed by source URI and hands the
 * slow work to three other services: a file downloader, a saver that writes the map to a cache
 * file, and a loader that reads one back. Commands arrive through onStartCommand or through direct
 * calls on the bound service, which implements CacheLoader by forwarding each getter and setter to
 * the map. Results come back as app-internal broadcasts. Three inner receivers turn them into
 * status changes on the map and into broadcasts under the service's own AudioCache actions.
 * Switching cache files is ordered: the current file is saved first, and the requested one is
 * loaded only when that save ends.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zenvolor.lagu.dangdut.nella.kharisma.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {
	
	private final Handler handler = new Handler();
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set on each save or load request and reset when it ends; savingFile and loadingFile hold the
	 * name in progress, so replies for other names are ignored and a repeat request for the same
	 * name is refused.
	 */
	private boolean saving;
	private boolean loading;
	private String savingFile;
	private String loadingFile;
	/**
	 * Name of the cache file whose contents are in the map; it changes only when a LOADED reply
	 * arrives and stays empty until then, which makes selectFile load directly and makes the save
	 * in onDestroy do nothing.
	 */
	private String currentFile = "";
	/**
	 * Cache file to load once the current save ends, whether it succeeded, was cancelled or
	 * failed; cleared as soon as that load is started.
	 */
	private String pendingFile = "";
	/**
	 * Single external listener, kept on the service rather than on the map so it survives the map
	 * being replaced by a load; may be null.
	 */
	private CacheLoader.Listener listener;
	/**
	 * Replaced wholesale by the map carried in a LOADED reply and set to null in onDestroy, which
	 * is why every forwarding method checks it for null.
	 */
	private CacheLoader cache = new AudioCacheMap();

	@Override
	public void onCreate() {
		// A fresh map is made when the field is null or is AudioCacheMap.EMPTY, so the listener
		// below is attached to a map this service owns.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change on the map is broadcast as STATUS_CHANGE and then passed to the
		// external listener; the loader receiver attaches the same wrapper to each newly loaded
		// map, since a map arrives without it.
		cache.setListener(new CacheLoader.Listener() {
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheState status) {
				broadcastStatus(key, status);
				if (listener != null) {
					listener.onStatusChanged(key, status);
				}
			}
		});
		// listen for download messages
		if (downloaderReceiver == null) {
			IntentFilter dfilter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.DOWNLOADED");
			dfilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.DOWNLOADING");
			dfilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.CANCELLED");
			dfilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.ERROR");
			dfilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(this.downloaderReceiver, dfilter);
			}
		}
		// listen for cache save messages
		if (saverReceiver == null) {
			IntentFilter sfilter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheSaver.broadcast.SAVED");
			sfilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheSaver.broadcast.CANCELLED");
			sfilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheSaver.broadcast.ERROR");
			sfilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(this.saverReceiver, sfilter);
				saving = false;
				savingFile = "";
			}
		}
		// listen for cache load messages
		if (loaderReceiver == null) {
			IntentFilter lfilter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheLoader.broadcast.LOADED");
			lfilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheLoader.broadcast.CANCELLED");
			lfilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheLoader.broadcast.ERROR");
			lfilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(this.loaderReceiver, lfilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	// register a receiver for broadcasts sent from within this app
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
		// other apps do not reach them; older releases use the two-argument form, which has no
		// export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM are accepted but do nothing beyond creating the service if needed; an
		// unknown action falls through to the return.
		String action = intent.getAction();
		if (action.equals("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.START")) {

		} else if (action.equals("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.SAVE_CACHE")) {
			String path = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
			if (path == null || path.length() == 0) {
				// A missing or empty FILENAME extra falls back to the default cache file name; the
				// load branch below does the same.
				path = "com.zenvolor.lagu.dangdut.nella.kharisma_cache.dat";
			}
			saveCache(path);
		} else if (action.equals("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.LOAD_CACHE")) {
			String path = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
			if (path == null || path.length() == 0) {
				path = "com.zenvolor.lagu.dangdut.nella.kharisma_cache.dat";
			}
			loadCache(path);
		} else if (action.equals("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI");
			// Both flags default to false when the caller leaves them out.
			boolean overwrite = intent.getBooleanExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", false);
			download(key, overwrite, autoplay);
		} else if (action.equals("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI");
			deleteCachedFile(key);
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted until another
		// command arrives.
		return START_NOT_STICKY;
	}

	// save the cache
	private void saveCache(String name) {
		// The request is dropped when the name is empty, the map is gone, or a save of the same
		// name is still running; savingFile is cleared only by the saver receiver, so a second
		// save of one file waits until the first ends.
		if (name != null && name.length() > 0 && cache != null && !name.equals(savingFile)) {
			Intent service = new Intent(this, AudioCacheSaver.class);
			// The whole map travels to the saver as a parcelable extra; the cast assumes the map
			// is an AudioCacheMap.
			service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME", name);
			saving = true;
			savingFile = name;
			this.startService(service);
		}
	}

	// load the cache
	final void loadCache(String name) {
		// As with saving, a load of the file already being loaded is ignored until the loader
		// replies.
		if (name != null && name.length() > 0 && cache != null && !name.equals(loadingFile)) {
			// start the load service
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME", name);
			loading = true;
			loadingFile = name;
			this.startService(service);
			// cancel pending load if this is it
			if (name.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	// select the cache file to use
	public final void selectFile(String name) {
		// The name must not be null. Example: currentFile "a.dat", selectFile("b.dat"):
		// pendingFile becomes "b.dat" and "a.dat" is saved; the SAVED reply then calls
		// loadCache("b.dat"), and its LOADED reply sets currentFile to "b.dat".
		if (name.length() > 0) {
			if (currentFile == null || currentFile.length() == 0) {
				// there is no current file, so load the one requested
				loadCache(name);
			} else if (!name.equals(currentFile)) {
				// there is a current file, so save it first
				pendingFile = name;
				saveCache(currentFile);
			} else {
				// it was the current, so just cancel any pending load
				pendingFile = "";
			}
		}
	}
	
	// add an item to the cache that downloads a file
	public final boolean download(final String key, boolean overwrite, boolean autoplay) {
		// Returns true when a download was started or the file is already on disk; false when the
		// key is empty, the map is gone, or storage is unavailable.
		boolean result = false;
		if (cache != null && key != null && key.length() > 0) {
			// Without overwrite, an entry whose file still exists skips the download: it is set
			// READY and ALREADY_IN_CACHE is broadcast with its path and the caller's autoplay
			// flag; if the file is missing, control falls through and the file is fetched again.
			if (!overwrite && cache.isCached(key)) {
				final String path = cache.getPath(key);
				File existing = new File(path);
				if (existing.exists()) {
					// no overwrite and the file already exists, so make ready to play
					cache.setStatus(key, CacheState.READY);
					Intent service = new Intent();
					service.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.ALREADY_IN_CACHE");
					service.addCategory(Intent.CATEGORY_DEFAULT);
					service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", key);
					service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TO_PATH", path);
					service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(service);
					return true;
				}
			}
			// no file in cache yet, so download and make file
			if (CacheSettings.isStorageAvailable()) {
				// set status to queued
				cache.setStatus(key, CacheState.QUEUED);
		    	// make sure the download directory exists
		    	String dirPath = cache.getDirectory();
		    	File dir = new File(dirPath);
		    	// The result of mkdirs is not checked; it returns false both on failure and when
		    	// the directory already exists.
		    	dir.mkdirs();
		    	// make a valid file path
		    	String path = cache.createPath(key);
		    	cache.setTargetPath(key, path);
				// start the download service
				Intent service = new Intent(this, FileDownloader.class);
				service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", key);
				service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TO_PATH", cache.getPath(key));
				service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", autoplay);
				service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				service.putStringArrayListExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				this.startService(service);
				result = true;
			}
		}
		return result;
	}
	
	
	// cancel loading for the given file
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			// Only an entry in DOWNLOADING state makes a CANCEL request to the downloader; a
			// QUEUED entry is left as it is. The outcome comes back as a CANCELLED broadcast,
			// which sets the entry to CANCELLED.
			CacheState status = cache.getStatus(key);
			if (status == CacheState.QUEUED) {
				// just cancel the queued item
			} else if (status == CacheState.DOWNLOADING) {
				// start intent to stop downloading
				Intent service = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", key);
				this.startService(service);
			}
		}
	}

	// delete a single file
	public final boolean deleteCachedFile(final String fromUri) {
		boolean result = false;
		// Returns true once the entry is cached and storage is available, before any deletion
		// completes; if the stored path is empty, it still returns true and changes nothing.
		if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable() && cache.isCached(fromUri)) {
			result = true;
			final String path = cache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// Deletion runs in FileDeleteTask and reports back through this callback: on
					// success the entry stops being persisted, becomes READY and a DELETED
					// broadcast goes out; on failure an ERROR broadcast carries a localized
					// message naming the path.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteFinished(boolean success) {
							if (success) {
								// no longer in cache and ready to play
								cache.setPersisted(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								String message = getString(R.string.unable_to_delete_file, path);
								Intent intent = new Intent();
								intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILE", fromUri);
								sendBroadcast(intent);
							}
						}
					});
					task.execute(path);
				} else {
					// no longer in cache and ready to play
					cache.setPersisted(fromUri, false);
					cache.setStatus(fromUri, CacheState.READY);
				}
			}
		}
		return result;
	}

	// get methods
	@Override
	public final String getDirectory() {
		// Once the map is null, the getters return neutral values: empty strings, an empty item,
		// false, or NONE.
		return (cache == null ? "" : cache.getDirectory());
	}
	@Override
	public final CacheItem getItem(String key) {
		return (cache == null ? CacheItem.empty() : cache.getItem(key));
	}
	@Override
	public final boolean hasEntry(String target) {
		return (cache == null ? false : cache.hasEntry(target));
	}
	@Override
	public final boolean isCached(String target) {
		return (cache == null ? false : cache.isCached(target));
	}
	@Override
	public final String getPath(String target) {
		return (cache == null ? "" : cache.getPath(target));
	}
	@Override
	public final CacheItem.CacheState getStatus(String target) {
		return (cache == null ? CacheItem.CacheState.NONE : cache.getStatus(target));
	}
	@Override
	public final String getFileName(String target) {
		return (cache == null ? "" : cache.getFileName(target));
	}

	// set methods
	@Override
	public final void setPersisted(String key, boolean persisted) {
		// Like the setters below, this does nothing when the map is null.
		if (cache != null) {
			cache.setPersisted(key, persisted);
		}
	}
	
	// set the download progress for this item
	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	@Override
	public final void setStatus(String target, CacheState status) {
		if (cache != null) {
			cache.setStatus(target, status);
		}
	}
	@Override
	public final void setStatusWithProgress(String target, int progress, CacheState status) {
		if (cache != null) {
			cache.setStatusWithProgress(target, progress, status);
		}
	}
	// set where playback of this item resumes
	@Override
	public final void setPlaybackPosition(String key, int position) {
		if (cache != null) {
			cache.setPlaybackPosition(key, position);
		}
	}
	// create a valid file name for the cache given a key
	@Override
	public final String createPath(String key) {
		return (cache == null ? "" : cache.createPath(key));
	}
	// set the target path for this item
	@Override
	public final void setTargetPath(String key, String path) {
		if (cache != null) {
			cache.setTargetPath(key, path);
		}
	}
	// set the listener
	@Override
	public final void setListener(CacheLoader.Listener l) {
		// Each wrapper reads this field on every change, so a listener set later still receives
		// changes from a map loaded earlier.
		listener = l;
	}
	
	@Override
	public void onDestroy() {
		// Each receiver is unregistered and its save or load state reset before the final save, so
		// that save is not refused as a duplicate; its SAVED reply will no longer be handled here.
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// save the cache when we exit
		saveCache(currentFile);
		// close the cache
		if (cache != null) {
			// Detaching the listener stops the map from calling back into a destroyed service;
			// with the field null, the forwarding methods return their defaults.
			cache.setListener(null);
		}
		cache = null;
	}

	// #############################################
	// AudioCacheService Binder class
	// #############################################

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder holding this service.
		return (new LocalBinder<AudioCacheService>(this));
	}

	@Override
	public boolean onUnbind(Intent intent) {
	    // All clients have unbound with unbindService(); allow onRebind
	    return true;
	}
	
	// broadcast status change
	final void broadcastStatus(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, which a receiver can turn back with
		// CacheState.valueOf.
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.STATUS", status.name());
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILE", key);
		sendBroadcast(intent);
	}
	
	// broadcast deleted message
	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", key);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	// broadcast downloading message
	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", key);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	// broadcast downloaded message
	final void broadcastDownloaded(String key, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", key);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TO_PATH", path);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	// broadcast cancelled message
	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent for cancelled saves and loads, carrying the cache file name under FILENAME;
		// download cancellations only change the entry's status.
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME", key);
		sendBroadcast(intent);
	}
	
	// broadcast error message
	final void broadcastError(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILE", key);
		sendBroadcast(intent);
	}
	
	// send error message by itself
	final void broadcastError() {
		// Sends ERROR with an empty FILE and no message; used when the downloader sent no message
		// and for failed saves and loads.
		Intent intent = new Intent();
		intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	// receive and process file download messages
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * A DOWNLOADING broadcast only moves the entry to DOWNLOADING and is re-sent under this
		 * service's action; an action matches at most one branch. Broadcasts for keys not in the
		 * current map are ignored, for example after a load has replaced it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();
			// downloading
			if ("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI");
				if (key != null && key.length() > 0 && cache.hasEntry(key)) {
					String path = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TO_PATH");
					cache.setStatus(key, CacheState.DOWNLOADING);
					broadcastDownloading(key, path);
				}
			}
			// downloaded
			if ("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// check for null key
				String key = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI");
				// An empty key, or one the current map has no entry for, ends handling here.
				if (key == null || key.length() == 0 || !cache.hasEntry(key)) {
					return;
				}
				// get the file path from the download
				String path = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TO_PATH");
				// make sure the file is in the cache
				cache.setPersisted(key, true);
				cache.setStatus(key, CacheState.DOWNLOADED);
				// get the autoplay
				boolean autoplay = intent.getBooleanExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", false);
				// notify listeners
				broadcastDownloaded(key, path, autoplay);
			}
			// cancelled
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI");
				if (key != null && key.length() > 0 && cache.hasEntry(key)) {
					cache.setStatus(key, CacheState.CANCELLED);
				}
			}
			// error
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI");
				if (key != null && key.length() > 0 && cache.hasEntry(key)) {
					// The entry is set to ERROR first; a generic error goes out when the
					// downloader sent no message.
					cache.setStatus(key, CacheState.ERROR);
					String message = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE");
					if (message == null || message.length() == 0) {
						broadcastError();
					} else {
						broadcastError(key, message);
					}
				}
			}
		}
	}

	// receive and process cache save messages
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Only replies naming the file in savingFile are handled. All three outcomes end the save
		 * and start any pending load, so a failed or cancelled save does not stop a file switch.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();
			// saved
			if ("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					// load pending cache if there is one
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			// cancelled
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					// load pending cache if there is one
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			// error
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					// load pending cache if there is one
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	// receive and process cache load messages
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();
			// loaded
			if ("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// make sure the filename is what we asked for
				String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
				// Replies for any name other than the file being loaded are ignored, so a late
				// reply cannot swap in the wrong map.
				if (filename != null && filename.equals(loadingFile)) {
					// The map from the reply replaces the current one outright, and entries in the
					// old map are dropped; the cast assumes the extra is an AudioCacheMap.
					currentFile = filename;
					// update the map
					cache = (AudioCacheMap) intent.getParcelableExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUDIO_CACHE");
					// clear the pending load if it is this one
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// forward status changes of the cache items
					cache.setListener(new CacheLoader.Listener() {
						@Override
						public final void onStatusChanged(String key, CacheItem.CacheState status) {
							AudioCacheService.this.broadcastStatus(key, status);
							if (listener != null) {
								listener.onStatusChanged(key, status);
							}
						}
					});
					// broadcast that the cache is loaded
					broadcastLoaded(filename);
					// done loading
					loading = false;
					loadingFile = "";
				}
			}
			// cancelled
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// make sure the filename is what we asked for
				String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// A cancelled or failed load leaves currentFile and the old map in use; only
					// the load state is cleared.
					broadcastCancelled(filename);
					// done loading
					loading = false;
					loadingFile = "";
				}
			}
			// error
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// make sure the filename is what we asked for
				String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					// done loading
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	// broadcast the cache save results
	final void broadcastSaved(String filename) {
		// Broadcast only after the saver confirms the file requested in savingFile.
		Intent service = new Intent();
		service.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.SAVED");
		service.addCategory(Intent.CATEGORY_DEFAULT);
		service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME", filename);
		sendBroadcast(service);
	}
	// broadcast the cache load results
	final void broadcastLoaded(String filename) {
		// Broadcast after the new map and its listener are in place, so receivers that query the
		// service see the loaded entries.
		Intent service = new Intent();
		service.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.broadcast.LOADED");
		service.addCategory(Intent.CATEGORY_DEFAULT);
		service.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FILENAME", filename);
		sendBroadcast(service);
	}
	
}
