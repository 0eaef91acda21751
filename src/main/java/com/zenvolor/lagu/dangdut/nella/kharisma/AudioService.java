/*
 * Plays a Playlist through one MediaPlayer at a time and keeps a PlaybackState: Stopped,
 * Preparing, Playing or Paused. Every change of that state is broadcast and copied into the
 * playlist. Screens bind for direct calls and send commands as start intents, which onStartCommand
 * routes by action; play does nothing until setPlaylist has given it a playlist. startTrack builds
 * a fresh player and prepares it asynchronously. onPrepared then starts it, honouring a stop or
 * seek asked for meanwhile, while onCompletion moves on or stops and onError stops with a message.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind to it (START) and send it the play, pause, stop,
 * next and previous actions; it tells them what it does by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.zenvolor.lagu.dangdut.nella.kharisma.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    /**
     * Where the next prepared track starts, in milliseconds; 0 starts it from the beginning.
     */
    public int resumePosition;
    /**
     * A stop asked for while a track prepares: the track then doesn't start.
     */
    private boolean stopRequested;
    /**
     * Overwritten by the PLAYER_TYPE extra of every bind and command intent. Its ordinal goes out
     * with each STATE_CHANGED broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set to the no_track string at creation and to the current title by startTrack only; stopping
     * playback leaves it as it is.
     */
    private String nowPlayingText;
    private MediaPlayer player;
    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);

    @Override
    public void onCreate() {
        super.onCreate();
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action do nothing. START_NOT_STICKY keeps the system from recreating
        // the service with a null intent after killing it.
        if (intent != null && intent.getAction() != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (action.equals(getPlayAction())) {
                // -1 when the extra is missing, which keeps the current track.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (action.equals(getPauseAction())) {
                // Pause acts only while Playing. While Preparing it is ignored, so that track
                // still starts once prepared.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                // stop may only flag a preparing track, but stopSelf still ends the started state.
                // A screen that is still bound keeps the service alive.
                stop();
                stopSelf();
            } else if (action.equals(getNextAction())) {
                // When advance returns false, the current track and state are left untouched.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack();
                }
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null && playlist.moveToPrevious()) {
                    startTrack();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        // The extra is an ordinal of PlayerType; without it the current type is kept.
        playerType = PlayerType.values()[intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal())];
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Plays the track at the index (the current one for -1). The track already loaded resumes when
     * paused and goes on when playing or preparing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An out-of-range index such as -1 keeps the playlist's current track. Only a playlist
        // with nothing chosen yet (-1) falls back to the first track, so a fresh playlist with
        // index -1 plays track 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The same track that is already loaded is not reloaded: it resumes if Paused and is left
        // alone if Playing or Preparing. Clearing stopRequested cancels a pending stop, so a
        // preparing track still starts.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            stopRequested = false;
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack();
        }
    }

    /**
     * Loads the playlist's current track into a new player, which starts it once prepared.
     */
    private void startTrack() {
        // The old player is released before the new one is made. stopRequested is cleared so that
        // a stop meant for the previous track can't cancel this one.
        releasePlayer();
        stopRequested = false;
        currentItem = playlist.getCurrentItem();
        nowPlayingText = currentItem.title;
        // Both broadcasts go out before preparing, so screens show the new title even when the
        // track then fails.
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist folder plus the uri: folder "music" and uri
                // "a.mp3" give "music/a.mp3". openFd throws an IOException for a missing or
                // compressed asset, which goes to fail().
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // a file by its path, a web file or live stream by its URL
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before prepareAsync, so a stop arriving during preparation only
            // sets the flag instead of releasing a player mid-prepare.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        // While Preparing, only the flag is set, and onPrepared then releases the player and
        // reports Stopped. When already Stopped nothing is sent.
        if (state == PlaybackState.Preparing) {
            stopRequested = true;
        } else if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops on a track that can't be played and says so.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, kept equal here on every change.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
        // Only the Paused broadcast carries the current item.
        if (newState == PlaybackState.Paused) {
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stop asked for during preparation wins: the track is released unstarted.
        if (stopRequested) {
            stopRequested = false;
            releasePlayer();
            setState(PlaybackState.Stopped);
            return;
        }
        // The seek comes before start, and resumePosition is cleared so the next track begins at
        // 0. Example: seekTo(30000) while Preparing makes the track start at 30 s, and
        // onSeekComplete then broadcasts the position.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist moves on by its repeat mode; past its end, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent after every finished seek, including the resume seek in onPrepared.
        sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether a track is loaded and ready: playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * Whether the track comes over the network: a web file or a live stream.
     */
    public boolean isStreaming() {
        // Asset and device-file tracks count as local. The result is false before the first track
        // is loaded.
        return currentItem != null && (currentItem.type == AudioItem.TrackType.REMOTE || currentItem.type.isLiveStream());
    }

    /**
     * The track's length in milliseconds, -1 when none is prepared.
     */
    public int getDuration() {
        // Playing or Paused guarantees a prepared player. In every other state the player may be
        // null or still preparing, so -1 is returned without touching it.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The position in the track in milliseconds, -1 when none is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks in the prepared track; a track still preparing starts there.
     */
    public void seekTo(int position) {
        // In Stopped the seek is dropped. In Preparing it is kept in resumePosition, and
        // onPrepared applies it.
        if (isPrepared()) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            resumePosition = position;
        }
    }

    /**
     * The flag is read only by onPrepared and cleared by startTrack and play, so setting it
     * matters only while a track prepares.
     */
    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track last loaded into the player, null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
