/*
 * Runs playlist jobs in the background: a load intent reads a stored playlist file and accepts it
 * only if it is no older than a maximum age, an expand intent builds a new playlist from the
 * current one plus four string-array resources, and a save intent writes the current playlist to a
 * file. Outcomes go out as broadcasts carrying a filename, playlist id or status name, and a
 * loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. A cancel intent is handled in onStartCommand before it is queued, so it can
 * mark the loader and builder of a job already running. Every status change goes through
 * setStatus, which keeps the field and the stored copy in step.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step's status is written to shared preferences so other components can read it through
 * getStatus without binding to the service.
 */
public class Audio185179_PlaylistManager extends IntentService {
    /**
     * Loader for the most recent load or save; loadPlaylist and savePlaylist both replace it, so
     * cancel and onDestroy act on whichever job created it last. Volatile because onStartCommand
     * and onDestroy read it from another thread than onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder of the current expand job, kept in a field so a cancel can reach it while tracks are
     * being added.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set; broadcastError and the not-loaded broadcast send its name so receivers can
     * tell why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; once true, later load and expand jobs in this service instance end
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; written on a successful load or expand and read
     * by the expand and save jobs.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code seed the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio185179_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio185179_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a write in progress is not marked cancelled;
        // otherwise a loader still loading or saving gets the CANCELLED state, which isCancelled
        // then reports.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving())
                playlistStore.state
                = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is only cancelled if it is still running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent reaches the worker queue, so a cancel takes effect while an
        // earlier job is still inside onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state
                    = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation on
                // whatever loader or builder is active.
                stopSelf();
            }
        }
        // Every intent, the cancel one included, is still queued; onHandleIntent has no branch for
        // cancel, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24*60*60*1000 gives 86,400,000 ms; a value of zero or less turns
                // off the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        (24L * 60L * 60L * 1000L)
                        ); // 1 day
                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Afterwards the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING if the loader reports cancelled without failing.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // null playlist is OK
                    if (cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (expander != null && expander.isCancelled()))
                    // Cancelled.
                    {
                        // Cancellation is checked before the result, so a playlist returned just
                        // before a cancel is dropped and currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The field is set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist; status stays FRESH.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // The filename may be null here, and broadcastError then sends no filename
                    // extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static playlist; if it is null the job ends as
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that does not, including the default
                    // 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                                descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check because null is not equal to "", so with
                    // the extra set to true the save runs and savePlaylist ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;
                    Playlist expandedPlaylist = null;
                    // This early check returns before any resource is read and reports the source
                    // playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder goes into the field before the arrays are read, so a
                            // cancel arriving during the build can reach it.
                            expander
                                    = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.title
                            );
                            if (expander != null)
                            {
                                final String[]
                                        files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descrs = resources.getStringArray(descrsResId),
                                        trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.infoUrl = playlist.infoUrl;
                                expander.creator = playlist.creator;
                                expander.imageUrl = playlist.imageUrl;
                                // The expanded playlist copies description, info URL, creator and
                                // image from the source playlist and keeps its id and title.
                                expandedPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    // && binds tighter than ||, so this is cancelled || (expander != null &&
                    // expander.isCancelled()); a cancel after the build discards the expanded
                    // playlist.
                    if (cancelled || expander != null && expander.isCancelled())
                    // Cancelled.
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast and before the optional save, which
                        // then moves the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later SAVE writes the expanded
                            // version, not the source.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        // Reached when no expanded playlist was produced, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; every other path returns null and the
     * status says why.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMilliSecs
    )
    {
        Playlist playlist = null;
        // A new loader for each call, stored in the field so cancel and onDestroy can mark it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        try {
            // The time is taken before the file is read, so the age is measured from the start of
            // the load.
            final long now = System.currentTimeMillis();
            playlistStore
                    .load(this, filename);
            if (!playlistStore.isCancelled()
                    && !playlistStore.hasFailed()) {
                // Example: with maxAgeMilliSecs 86,400,000 and a file last modified two days
                // earlier, age is about 172,800,000, which exceeds the maximum, so the status is
                // STALE and no playlist is built; a negative age, from a modification time in the
                // future, is also stale.
                final long age = now - playlistStore.lastModified;
                if (maxAgeMilliSecs > 0
                        && (age < 0 || age > maxAgeMilliSecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = playlistStore
                            .toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (playlistStore.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // the code does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * On success it returns after the saved broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename
    )
    {
        if (playlist != null && filename != null && !"".equals(filename))
        try {
            setStatus(PlaylistStatus.SAVING);
            // This loader replaces the one kept in the field; onDestroy leaves it alone while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
            // Returning here skips the error reporting below.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both this field and the stored copy are updated, because getStatus only sees the stored
     * one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor
                    = prefs.edit();
            if (editor != null) {
                editor.putString(
                        PREF_STATUS,
                        status.name()
                );
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = ctx.getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(
                        prefs.getString(
                                PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()
                ));
        }
        return status;
    }

    /**
     * Reads the stored status, so the result shows the last value written even when the service is
     * no longer running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING or EXPANDING only; finished states such as FRESH or EXPANDED give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING only; an expand with save-after-expanding moves from EXPANDING
     * to SAVING, so this stays true through both steps.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status name is always attached; filename and playlist id are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Action values pick the branch in onStartCommand and onHandleIntent; broadcast values are
     * what receivers filter on, each sent with CATEGORY_DEFAULT; extras and the preference key are
     * shared by senders and receivers and must match exactly.
     */
    static public final String
            ACTION_LOAD = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.action.CANCEL",

            BROADCAST_ERROR = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.ERROR",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_LOADED = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_SAVED",

            EXTRA_FILENAME = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS",
            EXTRA_FILES_RES_ID = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

            PREF_STATUS = "STATUS";
}
