/*
 * Background service that loads, expands and saves a playlist, one intent at a time on the
 * IntentService worker thread. LOAD reads a saved playlist and rejects it when it is too old.
 * EXPAND builds a new playlist from the current one plus string-array resources and may save it,
 * and SAVE writes the current playlist. Results land in the static currentPlaylist. Each step
 * records a PlaylistStatus in a field and in shared preferences before a success or error
 * broadcast, and a CANCEL is caught in onStartCommand so it can interrupt running work.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185172_PlaylistManager extends IntentService {

    public static final String ACTION_CANCEL      = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND      = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD        = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE        = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR    = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_EXPANDED = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED   = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED    = "com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS                  = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID            = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME                = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID           = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS       = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID             = "com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared by every instance and by package code through the accessors; a successful LOAD or
     * EXPAND replaces it and SAVE reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status passed to setStatus; volatile because onDestroy and the worker thread both read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing in this class
     * clears it, so once set every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /** Used to load or save the playlist. */
    private volatile Playlist.PlaylistLoader loader;

    /** Used to expand a playlist. */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio185172_PlaylistManager() {
        super("Audio185172_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish, while any other running load or expansion is
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier intent is still being handled by the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent by the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so even a playlist that loaded
                    // fully is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    } else {
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                    }
                } else {
                    // A null or empty filename is a load error; broadcastError leaves out the
                    // filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = playlist != null ? playlist.id : null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // Missing extras read as 0, yet all four arrays are fetched below, so callers
                    // need to pass every resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set and a filename that is not empty; a null filename
                    // passes this test and then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in the field so a CANCEL or onDestroy can cancel
                            // it mid-build; id and title go to the constructor and the other
                            // playlist details are copied below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.creator = playlist.creator;
                                builder.infoUrl = playlist.infoUrl;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives through onStartCommand during the build is detected
                    // here, through the flag or the builder.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // announces its id.
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(result);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers then see the
                        // status move to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore. Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and is fresh; a failure returns null with
     * ERROR_LOADING, STALE or NOT_FOUND as the status, and a cancel returns null without changing
     * the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null. A failed one is an ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else if (loader != null) {
                    long age = now - loader.lastModified;
                    // With the one-day default, a file modified two days ago has age 172,800,000 >
                    // 86,400,000 and is STALE; a modification time in the future gives a negative
                    // age and is STALE too. A maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // A missing file is told apart from other I/O errors so receivers get NOT_FOUND
                // rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps this playlist, so onDestroy sees a saving loader and,
            // with status SAVING, leaves that save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent result = new Intent();
                result.setAction(BROADCAST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(result);
                // Returning here skips the error report below, which bad arguments and an
                // IOException both reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is also stored so other components can read it through the static helpers
        // without a reference to this service.
        SharedPreferences prefs = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185172.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every failure goes out under one action; the status extra tells receivers which stage
     * failed, and the filename or id is attached only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(result);
    }
}
