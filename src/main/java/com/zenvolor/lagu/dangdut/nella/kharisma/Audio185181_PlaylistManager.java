/*
 * Runs playlist work on the IntentService worker thread in response to LOAD, EXPAND and SAVE
 * intents: it loads a saved playlist if it is fresh enough, expands the current playlist with
 * tracks from string-array resources, and writes it back to a file. Results reach other components
 * as broadcasts, and the playlist itself is kept in a static field that receivers read after
 * notification. Every step records a PlaylistStatus both in memory and in shared preferences, so
 * other components can poll it through the static status helpers. A CANCEL intent is caught in
 * onStartCommand on the main thread and marks the active loader or expander as cancelled while the
 * worker is still busy.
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

/**
 * An Audio185181_PlaylistManager service (IntentService) provides methods to load or save a Playlist
 * from a file, or expand a Playlist that may have been previously loaded.
 *
 * If you create an instance of this class, DO NOT call onCreate(), onHandleIntent()
 * or onDestroy() directly.
 */
public class Audio185181_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and replaced only after a successful load or expand, just before the
     * matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after loading or before
     * and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, which is put into the STATUS extra of NOT_LOADED and
     * ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio185181_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio185181_PlaylistManager");
    }


    /**
     * These methods act on static fields
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // onHandleIntent calls this before sending PLAYLIST_LOADED or PLAYLIST_EXPANDED, so a
        // receiver that calls getCurrentPlaylist() gets the new playlist.
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // Interrupt the loader (if it's running) unless it's now saving, and the expander (if it's running).
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isLoading()
                    || loader.isSaving()))
        {
            // This only marks the loader as cancelled. loadPlaylist() sees it through
            // isCancelled() after load() returns.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending or running expander is cancelled too, so a build in progress can stop when the
        // service is destroyed.
        if ((expander != null)
                && (expander.isPending()
                    || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier LOAD or EXPAND is still running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        // Intercept 'cancel' command
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.CANCEL".equals(action))
            {
                // onHandleIntent checks this flag together with the loader and expander states to
                // report CANCELLED_LOADING or CANCELLED_EXPANDING.
                this.cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Continue (stopSelf() will kill the service)
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }


    /**
     * Intents are handled one at a time on the worker thread, so a LOAD, EXPAND and SAVE sent
     * together run in the order they were sent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding() is true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                 DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and reports ERROR_LOADING with the
                // filename extra left out.
                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // This check comes before the playlist check, so a playlist that did load is
                    // still dropped if a cancel arrived, and any FRESH status is overwritten with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast the playlist to everybody who might be interested...
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is held in memory in a static field; others
                            // simply get it from this class...
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", filename);
                            // Status stays FRESH, as set by loadPlaylist().
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist() returned null without a cancel, so status
                        // holds the reason it set.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so a concurrent setCurrentPlaylist() cannot
                // swap the skeleton mid-expansion.
                final Playlist skeletonPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (skeletonPlaylist != null)
                {
                    final String playlistId = skeletonPlaylist.id;
                    // Each resource ID defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is ruled out here; a null filename still reaches
                    // savePlaylist(), which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                                        && intent.getBooleanExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                                  false);
                    // If interrupted, broadcast the result
                    if (cancelled)
                    {
                        // Checked before any resources are read, so an earlier cancel avoids
                        // building anything.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, skeletonPlaylist.id);
                        return;
                    }
                    // Expand if we have a 'skeleton' playlist
                    else if (skeletonPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while the arrays are being added.
                            expander = new Playlist.PlaylistBuilder(skeletonPlaylist.id,
                                                                    skeletonPlaylist.title);
                            if (expander != null)
                            {
                                // Populate the playlist with the file names, titles, descriptions
                                // and track types from the resource arrays, and copy the other
                                // values from the skeleton playlist.
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = skeletonPlaylist.description;
                                builder.imageUrl = skeletonPlaylist.imageUrl;
                                builder.creator = skeletonPlaylist.creator;
                                builder.infoUrl = skeletonPlaylist.infoUrl;
                                // build() gives the expanded playlist; a cancel during the build
                                // is caught by the check below rather than here.
                                playlist = builder.addTracks(filenames,
                                                             titles,
                                                             descriptions,
                                                             trackTypes).build();
                            }
                        }
                    }

                    // && binds tighter than ||, so this reads cancelled || (expander != null &&
                    // expander.isCancelled()).
                    if (cancelled || expander != null && expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is short-lived when saving follows, because savePlaylist()
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            // Broadcast the expanded playlist to everybody
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the singleton Playlist object, then notify anybody who might be interested
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.PLAYLIST_ID",
                                                     playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so receivers can use the
                        // playlist before the file is written.
                        if (saveAfterExpanding)
                        {
                            // Now save the playlist
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Without a skeleton there is no ID to report, so the ERROR broadcast carries
                    // only STATUS.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist() sets SAVING again, but setting it here also covers the path where
                // it rejects its arguments.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; if no playlist was loaded or expanded yet
                // it is null, and the result is ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }


    /*****************************************************************************
    private methods
     *****************************************************************************/

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns a playlist only when the file loaded without cancel or failure and is within
        // maxAgeMillisecs. Otherwise it returns null with status set to STALE, NOT_FOUND or
        // ERROR_LOADING, or still LOADING if the loader was cancelled.
        Playlist playlist = null;

        // Try loading the playlist file...
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load(), so the age is measured from when the request
                // started.
                final long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With the default maximum of 86,400,000 ms, a file modified 2 hours earlier
                    // gives 7,200,000 and is FRESH, while one modified 25 hours earlier gives
                    // 90,000,000 and is STALE.
                    final long ageMillisecs = (currentTimeMillisecs - loader.lastModified);
                    // A maximum of zero or less turns off the age limit. A negative age, meaning
                    // lastModified is later than the captured time, counts as STALE.
                    if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    // A cancelled loader matches neither branch and leaves status at LOADING;
                    // onHandleIntent then reports CANCELLED_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException f)
            {
                // FileNotFoundException extends IOException, so it has to be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Try saving the playlist file...
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader, so cancels now target the save. onDestroy leaves
            // it running because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                // Broadcast the playlist to everybody who might be interested...
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached only when the arguments were rejected or save() threw.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field used in broadcasts and the persisted
     * value read by getStatus() stay the same.
     */
    private void setStatus(PlaylistStatus status_)
    {
        // Store in a member variable
        this.status = status_;

        // Store in shared preferences
        final SharedPreferences prefs = this.getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager",
                                                                  Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The value stored is the constant's name(), which getStatus() converts back with
                // valueOf().
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so getStatus() sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so callers in other components see the last value written by any
     * instance of this service, and UNKNOWN if none has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status_ = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager",
                                                                     Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // The stored string is always a name() written by setStatus(), so valueOf() gets
                // an exact constant name.
                status_ = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                                 PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status_;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status_ = getStatus(context);
        return (status_ == PlaylistStatus.EXPANDING);
    }

    /**
     * Used to tell whether the current playlist may still change because a load or an expansion is
     * in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status_ = getStatus(context);
        return ((status_ == PlaylistStatus.LOADING)
                    || (status_ == PlaylistStatus.EXPANDING));
    }

    /**
     * Used to tell whether the playlist file or the current playlist is about to change because a
     * save or an expansion is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status_ = getStatus(context);
        return ((status_ == PlaylistStatus.SAVING)
                    || (status_ == PlaylistStatus.EXPANDING));
    }

    /**
     * Sends ERROR with the current status name, plus FILENAME and PLAYLIST_ID only when they are
     * non-null; load failures pass a filename and expand failures pass an ID.
     */
    private void broadcastError(String filename,
                                String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(broadcastIntent);
    }
}
