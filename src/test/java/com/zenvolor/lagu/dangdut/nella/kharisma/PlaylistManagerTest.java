/*
 * Tests the per-screen playlist managers, IntentServices that LOAD, SAVE, EXPAND and CANCEL a
 * playlist held as a static current playlist. Each test builds an action intent named after the
 * screen with a FILENAME of "<screen>_playlist.json", and handles it synchronously through
 * handleIntent. It then checks the broadcasts, the static status and current playlist, and the
 * file in the app's files directory. EXPAND also takes the resource ids of the screen's track
 * arrays and reads a podcast feed from MediaServer, which is started once for the class.
 * Audio185172's manager is tested in depth, and the other managers go through one shared round.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String BASE = "com.zenvolor.lagu.dangdut.nella.kharisma.";
    /**
     * Extras and the STATUS broadcast extra use this shared prefix, while actions carry the screen
     * name.
     */
    private static final String EXTRA = BASE + "PlaylistManager.extra.";
    /**
     * Audio185172's playlist file, looked up with getFileStreamPath in the app's private files
     * directory.
     */
    private static final String FILE = "Audio185172_playlist.json";

    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        MediaServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets Audio185172's static playlist so that a test starts without one unless it sets a
        // skeleton.
        Audio185172_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String screen, String action) {
        // For example, screen "Audio185172" and action "LOAD" give an action ending
        // ".Audio185172.PlaylistManager.action.LOAD" with FILENAME Audio185172_playlist.json.
        return new Intent(BASE + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent expand(String screen) {
        // Carries the ids of the screen's four track arrays and asks for a save after expanding,
        // which is why EXPAND is expected to broadcast PLAYLIST_SAVED too.
        return intent(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", id(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(screen + "_track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int id(String array) {
        // Looked up by name at run time; getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier(array, "array", app.getPackageName());
    }

    private <T extends IntentService> T handle(Class<T> manager, Intent intent) {
        // create() then handleIntent() runs onHandleIntent on the test thread, so broadcasts and
        // file writes are done on return; get() returns that same instance.
        return Robolectric.buildIntentService(manager, intent).create().handleIntent().get();
    }

    /** The broadcasts sent since the last call, as "ACTION STATUS". */
    private String broadcasts() {
        // Every broadcast is recorded; the tests rely on clearing this returned list to see only
        // the new ones on the next call.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        StringBuilder text = new StringBuilder();
        for (Intent intent : sent) {
            String action = intent.getAction();
            text.append(action.substring(action.lastIndexOf('.') + 1));
            // Only STATUS is appended, giving entries such as "PLAYLIST_NOT_LOADED STALE;".
            if (intent.hasExtra(EXTRA + "STATUS")) {
                text.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
            }
            text.append(';');
        }
        sent.clear();
        return text.toString();
    }

    private static Playlist skeleton(String screen) {
        // An empty playlist with just an id; after an EXPAND with this set as current, the current
        // playlist is expected to hold five items.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The id's first segment is the screen name, which the tests expect back as
        // playlist.folder.
        builder.id = screen + "/playlist_660132_568430";
        return builder.build();
    }

    @Test
    public void expandBuildsFromTheArraysAndTheFeedThenSaves() {
        Audio185172_PlaylistManager.setCurrentPlaylist(skeleton("Audio185172"));
        handle(Audio185172_PlaylistManager.class, expand("Audio185172"));

        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio185172_PlaylistManager.getStatus(app));
        Playlist playlist = Audio185172_PlaylistManager.getCurrentPlaylist();
        // Five entries: items from the resource arrays followed by feed episodes, with episode 2
        // last at index 4.
        assertEquals(5, playlist.size());
        assertEquals("Audio185172", playlist.folder);
        assertEquals("Tembang Pagi", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isAsset());
        // Index 2 is expected to be typed as a live stream.
        assertTrue(playlist.getItem(2).type.isLiveStream());
        AudioItem episode = playlist.getItem(4);
        assertEquals("Episode 2", episode.title);
        // The feed entry takes its URL, album and year from the feed, and is downloadable.
        assertEquals(MediaServer.BASE_URL + "/episodes/Audio185172-2.mp3", episode.uri);
        assertEquals("Podcast Audio185172", episode.album);
        assertEquals("2018", episode.year);
        assertTrue(episode.isDownloadable());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        Audio185172_PlaylistManager.setCurrentPlaylist(skeleton("Audio185172"));
        handle(Audio185172_PlaylistManager.class, expand("Audio185172"));
        Playlist saved = Audio185172_PlaylistManager.getCurrentPlaylist();
        // Non-default mode, repeat, order, index, state and description are set so the round trip
        // checks that each one survives.
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffle();
        saved.setCurrentIndex(3);
        saved.playerState = AudioService.PlaybackState.Paused;
        saved.description = "Kept";
        handle(Audio185172_PlaylistManager.class, intent("Audio185172", "SAVE"));
        // Drops SAVE's broadcasts so that only LOAD's broadcasts are compared.
        broadcasts();

        // With the static playlist cleared, LOAD has to read it back from the file.
        Audio185172_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio185172_PlaylistManager.class, intent("Audio185172", "LOAD"));

        assertEquals("PLAYLIST_LOADED;", broadcasts());
        // A successful load leaves status FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio185172_PlaylistManager.getStatus(app));
        Playlist loaded = Audio185172_PlaylistManager.getCurrentPlaylist();
        // A new object that must pass isEqualTo with the saved one; item 3's year matching shows
        // the shuffled order is kept.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals("Kept", loaded.description);
        assertEquals("Audio185172", loaded.folder);
        assertEquals(saved.getItem(3).year, loaded.getItem(3).year);
    }

    @Test
    public void loadReportsMissingStaleAndCorruptFiles() {
        // Before any save, the load reports NOT_FOUND.
        handle(Audio185172_PlaylistManager.class, intent("Audio185172", "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", broadcasts());

        Audio185172_PlaylistManager.setCurrentPlaylist(skeleton("Audio185172"));
        handle(Audio185172_PlaylistManager.class, intent("Audio185172", "SAVE"));
        broadcasts();
        File file = app.getFileStreamPath(FILE);
        // Backdates the file by 25 * 60 * 60 * 1000 = 90,000,000 ms, 25 hours; a default load
        // rejects it as STALE, so the default maximum age is under that.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        handle(Audio185172_PlaylistManager.class, intent("Audio185172", "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED STALE;", broadcasts());

        // A maximum age of 0 takes a file of any age.
        handle(Audio185172_PlaylistManager.class, intent("Audio185172", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED;", broadcasts());

        // A file that isn't a playlist fails the loader, and the load ends in ERROR_LOADING.
        corrupt(FILE);
        handle(Audio185172_PlaylistManager.class, intent("Audio185172", "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio185172_PlaylistManager.getStatus(app));
    }

    private void corrupt(String file) {
        // Mode 0 is MODE_PRIVATE, which overwrites, so the file holds only "not json".
        try (java.io.FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write("not json".getBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cancelStopsTheLoadsAndExpandsThatFollow() {
        Audio185172_PlaylistManager.setCurrentPlaylist(skeleton("Audio185172"));
        // The LOAD is built into the service but not yet handled, so CANCEL can arrive first.
        IntentServiceController<Audio185172_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio185172_PlaylistManager.class, intent("Audio185172", "LOAD")).create();
        // Delivered straight to onStartCommand, the cancel is expected to take effect before the
        // queued LOAD is handled.
        manager.get().onStartCommand(intent("Audio185172", "CANCEL"), 0, 1);

        // The pending LOAD ends with an ERROR broadcast and does not load.
        manager.handleIntent();
        assertEquals("ERROR CANCELLED_LOADING;", broadcasts());

        // onHandleIntent is protected, so it is called by reflection on the same instance; the
        // cancel still applies to this later EXPAND.
        ReflectionHelpers.callInstanceMethod(manager.get(), "onHandleIntent", ClassParameter.from(Intent.class, expand("Audio185172")));
        assertEquals("ERROR CANCELLED_EXPANDING;", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio185172_PlaylistManager.getStatus(app));
    }

    /**
     * The other managers: LOAD finds no file, EXPAND builds the playlist and saves it; a file that
     * isn't a playlist is an ERROR_LOADING, and an EXPAND after a CANCEL ends cancelled.
     */
    private <T extends IntentService> void loadExpandSaveRound(Class<T> manager, String screen) throws Exception {
        handle(manager, intent(screen, "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", broadcasts());
        // The manager is known only as a class object, so its static methods are reached by
        // reflection, with a null receiver.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, skeleton(screen));
        handle(manager, expand(screen));
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", broadcasts());
        Playlist playlist = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals(5, playlist.size());
        // Index 3 holds the feed's first episode, whose file name starts with the screen name.
        assertEquals(screen + "-1.mp3", playlist.getUri(3).substring(playlist.getUri(3).lastIndexOf('/') + 1));
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
        // getStatus is declared with a ContextWrapper parameter, so the lookup must name that
        // exact type.
        assertEquals(PlaylistStatus.SAVED, manager.getDeclaredMethod("getStatus", android.content.ContextWrapper.class).invoke(null, app));

        corrupt(screen + "_playlist.json");
        handle(manager, intent(screen, "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", broadcasts());

        // A new instance whose own EXPAND is cancelled before it is handled.
        IntentServiceController<T> cancelled = Robolectric.buildIntentService(manager, expand(screen)).create();
        cancelled.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
        cancelled.handleIntent();
        assertEquals("ERROR CANCELLED_EXPANDING;", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.getDeclaredMethod("getStatus", android.content.ContextWrapper.class).invoke(null, app));
    }

    @Test
    public void audio185174ManagerRound() throws Exception {
        loadExpandSaveRound(Audio185174_PlaylistManager.class, "Audio185174");
    }

    @Test
    public void audio185176ManagerRound() throws Exception {
        loadExpandSaveRound(Audio185176_PlaylistManager.class, "Audio185176");
    }

    @Test
    public void audio185179ManagerRound() throws Exception {
        loadExpandSaveRound(Audio185179_PlaylistManager.class, "Audio185179");
    }

    @Test
    public void audio185181ManagerRound() throws Exception {
        loadExpandSaveRound(Audio185181_PlaylistManager.class, "Audio185181");
    }

    @Test
    public void aFeedThatCantBeReadAddsNoneAndTheOtherEntriesStay() {
        // The feed on port 1 can't be read, and the builder drops it without failing: the two
        // assets remain, with b.mp3 at index 1.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio185172/x", "x")
                .addTracks(new String[]{"a.mp3", "http://localhost:1/feed.xml", "b.mp3"}, new String[]{"A", "Feed", "B"},
                        new String[]{"", "", ""}, new String[]{"ASSET", "PODCAST_FEED", "ASSET"})
                .build();
        assertEquals(2, playlist.size());
        assertEquals("b.mp3", playlist.getUri(1));
        // Passing the same array as both types and files is not expandable, while Audio185172's
        // type and file arrays are.
        assertFalse(Playlist.isExpandable(app, id("station_names"), id("station_names")));
        assertTrue(Playlist.isExpandable(app, id("Audio185172_track_types"), id("Audio185172_track_files")));
    }
}
