/*
 * Loads, expands and saves a playlist on an IntentService worker thread. Each outcome goes out as
 * a broadcast, and each status change is stored in private SharedPreferences, where other
 * components read it through the static getStatus helpers. The playlist that is loaded or expanded
 * goes into a static field, which EXPAND and SAVE then work on, so a LOAD or a setCurrentPlaylist
 * call must come before them. CANCEL is handled on the main thread in onStartCommand: it sets a
 * volatile flag and marks the active loader or expander cancelled, and the worker checks these
 * after each step.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread; the fields they share are therefore volatile.
 */
public class Audio185174_PlaylistManager extends IntentService
{

    public Audio185174_PlaylistManager()
    {
        super("Audio185174_PlaylistManager");
        // Only the in-memory status is set here; the stored status in preferences changes on the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents operate on, across all service
     * instances.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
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
        // An in-progress load is marked cancelled, but not while status is SAVING, so a save that
        // was started is left to finish writing.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.PlaylistLoader.LoadState.CANCELLED;
        // Stops an expansion that is running or still pending.
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here because onStartCommand runs immediately on the main thread,
        // whereas onHandleIntent would only reach it after the current work finishes. The
        // cancelled flag then stays true for this service instance, so any later LOAD or EXPAND it
        // handles reports cancellation.
        if(intent != null && "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a value of zero or less turns off the age check in
                // loadPlaylistFile.
                long maxAgeMillis = intent.getLongExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                // A null or empty file name is reported as ERROR_LOADING without trying to read
                // anything.
                if(fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylistFile(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel request is discarded. An expander left over from an
                    // earlier EXPAND also counts here.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            android.content.Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else
                    {
                        // The status sent is whatever loadPlaylistFile left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        android.content.Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else
            if("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot, so a concurrent setCurrentPlaylist does not change which
                // playlist is expanded.
                Playlist current = currentPlaylist;
                Playlist expanded;
                if(current != null)
                {
                    String playlistId = current.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // A null file name passes this test, but savePlaylist later rejects it, giving
                    // an ERROR_SAVING broadcast after EXPANDED.
                    if(!"".equals(saveFileName) && intent.getBooleanExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    else
                        saveAfterExpanding = false;
                    // Checked before reading resources, so a cancel that arrived earlier skips all
                    // the work.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else
                    {
                        expanded = null;
                        if(current != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                // The builder is kept in a field so onStartCommand and onDestroy
                                // can cancel it. It starts from the current id and title, copies
                                // the remaining metadata, then appends tracks from four parallel
                                // string arrays.
                                expander = new com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.PlaylistBuilder(current.id, current.title);
                                if(expander != null)
                                {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    expander.description = current.description;
                                    expander.imageUrl = current.imageUrl;
                                    expander.creator = current.creator;
                                    expander.infoUrl = current.infoUrl;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked again after building, so an expansion cancelled midway is reported
                    // as cancelled even if a playlist was produced.
                    if(cancelled || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null)
                        {
                            android.content.Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, saveFileName);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current; a null playlist or a missing file name ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME"));
            } else
            if("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh, and leaves the reason in status.
     * The loader is stored in the field so a cancel can reach it while load is running.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age. Example: with maxAgeMillis 86,400,000 and a file last modified
                // 90,000,000 ms before now, age exceeds the limit, so the status becomes STALE and
                // null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // a file older than the maximum age, or dated in the future, is stale
                    long age = now - loader.lastModified;
                    // A negative age means the modification time lies after now, which also counts
                    // as stale unless the check is off.
                    if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else
                if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts SAVED and returns. Invalid arguments or an IOException fall through
     * to the ERROR_SAVING status and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this loader as saving and, with status
            // SAVING, leaves it alone.
            loader = new com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the stored copy together. commit writes synchronously, so the new
     * status is readable before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored name
     * matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while a load or expansion has started and not yet set a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185174.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Static, so it outlives each service instance and is shared with the rest of the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL intent and never reset on this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent builder, even after it finishes, so later cancellation checks still
     * consult it.
     */
    private volatile com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The in-memory copy of the status that broadcasts report; setStatus keeps the stored copy in
     * step.
     */
    private volatile PlaylistStatus status;
}
