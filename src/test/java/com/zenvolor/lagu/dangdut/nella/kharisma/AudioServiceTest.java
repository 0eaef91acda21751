/*
 * Drives AudioService through Robolectric's ServiceController. setUp creates the service with a
 * START intent and takes the instance from the LocalBinder returned by onBind. send() then
 * delivers play, pause, next, previous and stop actions through startCommand and idles the main
 * looper so that prepare and state changes complete. ShadowMediaPlayer's info provider gives every
 * source a 3000 ms length and schedules an error in the broken URL, so tests advance looper time
 * to reach the end of a track or a failure. broadcasts() flattens and clears the recorded
 * broadcasts into "NAME detail;" strings. The last test checks InterstitialHelperBase's static
 * capture of the paused item, and the order in which a shown helper runs its action for each
 * ActionTiming.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BASE = "com.zenvolor.lagu.dangdut.nella.kharisma.";
    /**
     * Duration in milliseconds that every mocked source reports; getDuration must return it, and
     * idling for this long reaches the end of a track.
     */
    private static final int LENGTH = 3000;
    /**
     * The info provider compares sources against this URL; only this source gets the scheduled
     * error.
     */
    private static final String BROKEN = "http://localhost:18734/episodes/broken.mp3";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: Robolectric's player takes every source, as a device's player takes a
        // playable file; the broken episode fails once playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // MediaInfo(duration, preparationDelay) with a delay of 0, so prepare completes on the
            // next looper idle.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            // The comparison is by DataSource equality, so the URL must match exactly as the
            // service sets it.
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                // The error fires 1000 ms into playback, with MEDIA_ERROR_UNKNOWN and extra 0.
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        // As a screen: bound with START, the service reached through the LocalBinder.
        Intent start = new Intent(BASE + "audio.action.START").putExtra(BASE + "extra.PLAYER_TYPE", 0);
        // Only create() runs here; later commands arrive through send().
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The cast requires onBind to return a LocalBinder; its serviceRef gives the service
        // instance the tests call directly.
        service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceRef.get();
    }

    /** Audio185174's two asset tracks, from its resource arrays. */
    private Playlist playlist() {
        Resources res = app.getResources();
        // copyOf keeps two file names while the other arrays are passed whole; the tests treat the
        // result as two tracks, with index 1 the last.
        return new Playlist.PlaylistBuilder("Audio185174/playlist_660132_568430_185174", "Dangdut Koplo")
                .addTracks(Arrays.copyOf(res.getStringArray(R.array.Audio185174_track_files), 2),
                        res.getStringArray(R.array.Audio185174_track_titles),
                        res.getStringArray(R.array.Audio185174_track_descriptions),
                        res.getStringArray(R.array.Audio185174_track_types))
                .build();
    }

    /** Sends an action as a screen's startService does; a TRACK_INDEX of -1 is left out. */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // -1 means "no index", so pause, next, previous and stop are sent without a TRACK_INDEX
        // extra.
        if (index != -1) {
            intent.putExtra(BASE + "extra.TRACK_INDEX", index);
        }
        // withIntent replaces the controller's intent, and startCommand(0, 1) calls onStartCommand
        // with flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the main-looper tasks due now, so the mocked player's prepare finishes and its
        // broadcasts go out.
        ShadowLooper.idleMainLooper();
    }

    /** The broadcasts since the last call, as "NAME detail;". */
    private String broadcasts() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Every broadcast is recorded, not only the service's, under the last dotted segment
            // of its action.
            text.append(action.substring(action.lastIndexOf('.') + 1));
            // Extras are appended in this fixed order, then the title of any CURRENT_ITEM
            // parcelable, giving for example "STATE_CHANGED Paused Koplo Riang;".
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(BASE + "extra." + extra)) {
                    text.append(' ').append(intent.getStringExtra(BASE + "extra." + extra));
                }
            }
            AudioItem item = intent.getParcelableExtra(BASE + "extra.CURRENT_ITEM");
            if (item != null) {
                text.append(' ').append(item.title);
            }
            text.append(';');
        }
        shadowOf(app).clearBroadcastIntents();
        return text.toString();
    }

    @Test
    public void playsPausesSkipsAndStops() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        // Playing index 0 first announces the track and its title, then goes from Preparing to
        // Playing.
        assertEquals("TRACK_CHANGED;NOW_PLAYING_TEXT_CHANGED Koplo Riang;STATE_CHANGED Preparing;STATE_CHANGED Playing;", broadcasts());
        assertEquals(LENGTH, service.getDuration());

        send(service.getPauseAction(), -1);
        // Among these state broadcasts, only Paused is expected to carry the current item's title.
        assertEquals("STATE_CHANGED Paused Koplo Riang;", broadcasts());
        // The paused state is also written into the Playlist object given to the service.
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // Resuming at the same index is expected to send only Playing, with no TRACK_CHANGED and
        // no Preparing.
        send(service.getPlayAction(), 0);
        assertEquals("STATE_CHANGED Playing;", broadcasts());

        send(service.getNextAction(), -1);
        assertEquals("TRACK_CHANGED;NOW_PLAYING_TEXT_CHANGED Kendang Malam;STATE_CHANGED Preparing;STATE_CHANGED Playing;", broadcasts());
        send(service.getPreviousAction(), -1);
        assertEquals("Koplo Riang", service.getCurrentItem().title);

        // Drops the broadcasts from previous, which are not checked.
        broadcasts();
        send(service.getStopAction(), -1);
        assertEquals("STATE_CHANGED Stopped;", broadcasts());
        // After a stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Indexed by ordinal. The entries expect a stop, a replay of track 1, and a wrap to track
        // 0, so they follow the enum's declaration order OFF, ONE_TRACK, ALL_TRACKS.
        String[] expected = {
                "STATE_CHANGED Stopped;",
                "TRACK_CHANGED;NOW_PLAYING_TEXT_CHANGED Kendang Malam;STATE_CHANGED Preparing;STATE_CHANGED Playing;",
                "TRACK_CHANGED;NOW_PLAYING_TEXT_CHANGED Koplo Riang;STATE_CHANGED Preparing;STATE_CHANGED Playing;"};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            // Each round starts at index 1, the last of the two tracks, so completion reaches the
            // end of the playlist.
            send(service.getPlayAction(), 1);
            broadcasts();
            // Advancing looper time by the full length lets the mocked player complete the track.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
            // The mode name is the failure message, so a failing round names its mode.
            assertEquals(mode.name(), expected[mode.ordinal()], broadcasts());
            // Stops between rounds so that each mode starts from a new play.
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void unplayableSourcesSendError() {
        // Two unplayable tracks: an asset that doesn't exist, and the REMOTE URL that the provider
        // fails after 1000 ms.
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio185174/playlist_660132_568430_185174", "Dangdut Koplo")
                .addTracks(new String[] {"missing.mp3", BROKEN},
                        new String[] {"Hilang", "Rusak"}, new String[] {"", ""}, new String[] {"ASSET", "REMOTE"})
                .build());

        send(service.getPlayAction(), 0);
        // The missing asset fails before Preparing is ever reached, going straight to Stopped and
        // an ERROR that names the title.
        assertEquals("TRACK_CHANGED;NOW_PLAYING_TEXT_CHANGED Hilang;STATE_CHANGED Stopped;ERROR Can't play Hilang;", broadcasts());
        send(service.getPlayAction(), 1);
        broadcasts();
        // Playing the broken source reaches the scheduled error after 1000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("STATE_CHANGED Stopped;ERROR Can't play Rusak;", broadcasts());
    }

    /** An interstitial helper that logs when it prepares and when its action runs. */
    private static class Helper extends InterstitialHelperBase {
        final StringBuilder log = new StringBuilder();
        final int timing;

        Helper(int timing) {
            this.timing = timing;
        }

        @Override
        protected boolean canShow() {
            return true;
        }

        @Override
        protected boolean canShowFor(Activity activity) {
            return true;
        }

        @Override
        protected boolean prepareFor(Activity activity) {
            log.append("prepare;");
            return false;
        }

        @Override
        protected int getState() {
            // The loop's timing reaches the base class through this value; the expected logs show
            // that it decides when the action runs.
            return timing;
        }
    }

    @Test
    public void interstitialKeepsThePausedItemAndRunsItsActionOnTime() {
        // While awaitingItem is set, the registered receiver is expected to take the current item
        // from the service's broadcasts and then clear the flag.
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.registerStateReceiver(app);
        service.setPlaylist(playlist());
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        InterstitialHelperBase.unregisterStateReceiver(app);
        assertEquals("Kendang Malam", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);

        // Indexed by timing, so the loop needs BEFORE_PREPARE through ON_START_OR_STOP to be
        // consecutive ints from 0 to 3.
        String[] expected = {"action;prepare;stop;start;", "prepare;action;stop;start;", "prepare;stop;start;action;",
                "prepare;stop;action;start;"};
        for (int timing = ActionTiming.BEFORE_PREPARE; timing <= ActionTiming.ON_START_OR_STOP; timing++) {
            Helper helper = new Helper(timing);
            // show gets a null activity; this helper's checks ignore it.
            helper.show(null, () -> helper.log.append("action;"));
            // The test writes stop and start into the log around the lifecycle calls, so the log
            // shows where the action ran; with ON_START_OR_STOP the action runs at stop, before
            // start.
            helper.log.append("stop;");
            helper.onActivityStopped();
            helper.log.append("start;");
            helper.onActivityStarted();
            assertEquals(expected[timing], helper.log.toString());
        }
    }
}
