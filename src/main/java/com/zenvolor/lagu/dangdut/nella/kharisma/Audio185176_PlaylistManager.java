/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file under an
 * age limit, expanding the current playlist with tracks taken from four string-array resources,
 * and saving a playlist to a file. Callers start it with ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
 * or ACTION_CANCEL, and learn the outcome from broadcasts that carry the filename, playlist id or
 * status as extras. The working playlist lives in the static currentPlaylist. An expand or save
 * therefore acts on whatever the last successful load or expand left there, or on what
 * setCurrentPlaylist put there. Progress is recorded as a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static status helpers read from any component. Cancellation
 * arrives through onStartCommand on the main thread and reaches the running job through volatile
 * fields.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185176_PlaylistManager extends IntentService 
{
	/**
	 * Written on the worker thread and read by broadcastError and onDestroy; volatile so that code
	 * running on the main thread sees the latest value.
	 */
	private volatile PlaylistStatus         status   = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so after a save it holds the saving loader, not the one
	 * that read the file.
	 */
	private volatile Playlist.PlaylistLoader  loader   = null;
	/**
	 * Set by each expand and kept afterwards, so a later load on the same instance also checks
	 * whether that earlier expansion was cancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by ACTION_CANCEL and never cleared on this instance, so loads and expands queued
	 * after a cancel on the same instance end as cancelled.
	 */
	private volatile boolean              cancelled  = false;
	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the package
	 * through the accessors below.
	 */
	private static Playlist                currentPlaylist = null;

	/**
	 * Prefix for the action and broadcast names, and also used as the SharedPreferences file name.
	 */
	private static final String BASE_NAME            = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager";

	private static final String ACTION_EXPAND        = BASE_NAME + ".action.EXPAND";
	private static final String ACTION_LOAD          = BASE_NAME + ".action.LOAD";
	private static final String ACTION_CANCEL        = BASE_NAME + ".action.CANCEL";
	private static final String ACTION_SAVE          = BASE_NAME + ".action.SAVE";

	private static final String BROADCAST_NAME             = BASE_NAME + ".broadcast";

	private static final String BCAST_ERROR                = BROADCAST_NAME + ".ERROR";
	private static final String BCAST_PLAYLIST_LOADED      = BROADCAST_NAME + ".PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED  = BROADCAST_NAME + ".PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED       = BROADCAST_NAME + ".PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED    = BROADCAST_NAME + ".PLAYLIST_EXPANDED";

	// Extras use a prefix without the "Audio185176" part
	private static final String EXTRA_NAME                       = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra";

	private static final String EXTRA_FILENAME                   = EXTRA_NAME + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID                = EXTRA_NAME + ".PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_NAME + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_NAME + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                     = EXTRA_NAME + ".STATUS";
	private static final String EXTRA_FILES_RES_ID               = EXTRA_NAME + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = EXTRA_NAME + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_NAME + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_NAME + ".TRACK_TYPES_RES_ID";

	private static final String PREFS_FILENAME = BASE_NAME;
	private static final String PREFS_STATUS   = "STATUS";

	public Audio185176_PlaylistManager() 
	{
		super("Audio185176_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override()
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops unfinished work when the service goes away. A loader is left alone while the status is
	 * SAVING so that a save in progress is not cut off, and only jobs that are still loading,
	 * saving, pending or running are touched.
	 */
	@Override()
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job running in
	 * onHandleIntent at once instead of waiting behind it in the queue. The intent is still passed
	 * to super, which queues it, and onHandleIntent then does nothing with it.
	 */
	@Override()
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			this.stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override()
	protected void onHandleIntent(Intent intent) 
	{
		Playlist ret = null;
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				// The status is set first so that getStatus reports LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day. A value of 0 or less means no limit.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is an error before any file access; when the
				// filename is null, the error broadcast carries no filename extra.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and it
					// can return non-null only on the FRESH path.
					ret = loadPlaylist(filename, maxAgeInMS);
					Intent iOut = null;
					if (this.cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// If we cancelled the load/expand, or expansion was cancelled, then just halt here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (ret != null)
					{
						if (ret != null)
						{
							iOut = new Intent();
							if (iOut != null)
							{
								iOut.setAction(BCAST_PLAYLIST_LOADED);
								iOut.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast, so a receiver
								// that calls getCurrentPlaylist gets the new playlist; the status
								// stays FRESH as loadPlaylist set it.
								currentPlaylist = ret;
								iOut.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(iOut);
							}
						}
					}
					else
					{
						// The status extra tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader was cancelled, and is
						// FRESH if read returned null.
						iOut = new Intent();
						if (iOut != null)
						{
							iOut.setAction(BCAST_PLAYLIST_NOT_LOADED);
							iOut.addCategory(Intent.CATEGORY_DEFAULT);
							iOut.putExtra(EXTRA_STATUS, status.name());
							iOut.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(iOut);
						}
					}
				}				
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the shared playlist rather than anything in the intent; with no
				// playlist present it goes straight to the ERROR_EXPANDING branch.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;
				
					// Each id names a string-array resource, and the four arrays are passed in
					// this order to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is ruled out here; a null one still reaches
					// savePlaylist, which answers it with ERROR_SAVING and an error broadcast.
					final boolean saveAfterExpanding = 
						((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); 
					// A cancel received earlier on this instance stops the expand before any
					// resource is read, and the error broadcast carries the playlist id.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							ret = null;
							// The builder keeps the source id and title and copies its
							// description, image, creator and info URL, so the expanded playlist
							// replaces the source under the same id.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.creator = playlistToExpand.creator;
								expander.infoUrl = playlistToExpand.infoUrl;
								ret = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					Intent iOut;
					// The expander may be cancelled from onStartCommand or onDestroy while build
					// runs, and a cancel takes precedence over a non-null result.
					if (this.cancelled || ((expander != null) && (expander.isCancelled())))
					{
						// If expansion was cancelled, then just halt here
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (ret != null)
					{
						// EXPANDED is stored before the broadcast; a requested save then moves the
						// status on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (ret != null)
						{
							iOut = new Intent();
							if (iOut != null)
							{
								iOut.setAction(BCAST_PLAYLIST_EXPANDED);
								iOut.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = ret;
								iOut.putExtra(EXTRA_PLAYLIST_ID, ret.id);
								sendBroadcast(iOut);
							}
						}
						if (saveAfterExpanding)
						{
							savePlaylist(ret, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; a null playlist or an empty
				// filename ends as ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here!
			}		
		}
	}

	/**
	 * Keeps the new loader in the shared field so that a cancel or onDestroy can reach it, then
	 * maps the outcome to a status. FileNotFoundException is caught before IOException because it
	 * is a subclass, which gives NOT_FOUND instead of ERROR_LOADING.
	 */
	private Playlist  loadPlaylist(String filename, long maxAgeInMS)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();  // Milliseconds since Epoch
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING. A failed one
				// is an ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// The age runs from the loader's lastModified to a time taken before the load
					// started. With the default limit of 86,400,000 ms, a file written two hours
					// earlier has an age of 7,200,000 and is FRESH, and one written two days
					// earlier is STALE. A lastModified later than now gives a negative age, which
					// is STALE unless the limit is zero or less.
					long age = (now - loader.lastModified);
					if ((maxAgeInMS <= 0) || ((age >=0) && (age <= maxAgeInMS)))
					{
						// Playlist file present, and not older than the maximum allowed age (or no maximum has
						// been imposed), so read it in as a playlist
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Playlist file present but too old, so just quit out
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Sends one broadcast: PLAYLIST_SAVED with the filename on success, or otherwise the error
	 * broadcast after the status becomes ERROR_SAVING. The early return keeps a successful save
	 * from reaching the error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader goes into the shared field, where onDestroy leaves it running
			// because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent iOut = new Intent();
					if (iOut != null)
					{
						iOut.setAction(BCAST_PLAYLIST_SAVED);
						iOut.addCategory(Intent.CATEGORY_DEFAULT);
						iOut.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(iOut);
					}
					return;
				} 
				catch (IOException ioe) 
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes before returning, so a receiver
	 * that calls getStatus after a broadcast sees the value set before that broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status, so it works from any component with a context; it returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS)))
		{
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tags the intent with the current status name, so the caller must call setStatus first; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent iOut = new Intent();
		if (iOut != null)
		{
			iOut.setAction(BCAST_ERROR);
			iOut.addCategory(Intent.CATEGORY_DEFAULT);
			iOut.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
			{
				iOut.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null)
			{
				iOut.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(iOut);
		}
	}

}
