/*
 * Tests AudioCacheService under Robolectric by sending action intents straight to onStartCommand.
 * start() then idles the main looper and runs every IntentService the cache service started, so
 * downloads, deletes, saves and loads are finished before any assertion. broadcasts() reads the
 * recorded cache broadcasts, clears them, and turns them into a compact string that each test
 * compares with an exact expected sequence. MediaServer is started once for the class and serves
 * both the episode and an HTML page.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenvolor.lagu.dangdut.nella.kharisma.CacheItem.CacheState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix for every name the service uses: actions are BASE + "AudioCache.action." +
     * name, broadcasts BASE + "AudioCache.broadcast." + name, and extras BASE + "extra." + name.
     */
    private static final String BASE = "com.zenvolor.lagu.dangdut.nella.kharisma.";
    private static final String EPISODE = MediaServer.BASE_URL + "/episodes/Dangdut-1.mp3";

    private Application app;
    private AudioCacheService service;

    /**
     * Runs once per class, because every download test fetches from this server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MediaServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the device's storage is mounted, and the delete task's background
        // work runs at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The service is created only after the storage and executor shadows are set, so its
        // create() already runs with them.
        service = newService();
    }

    /**
     * Each call builds and creates a separate instance; aSavedCacheLoadsInAnotherService uses a
     * second one to read what the first saved.
     */
    private static AudioCacheService newService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Sends the action to the service, then runs what it started, as the system would. */
    private void start(AudioCacheService target, String action, String extra, String value) {
        // Delivers flags 0 and startId 1; for example, DOWNLOAD with FROM_URI set to the episode
        // URL gives action BASE + "AudioCache.action.DOWNLOAD" carrying the URL under BASE +
        // "extra.FROM_URI".
        target.onStartCommand(new Intent(BASE + "AudioCache.action." + action).putExtra(BASE + "extra." + extra, value), 0, 1);
        runStartedServices();
    }

    private void runStartedServices() {
        // Idles first so work posted by onStartCommand runs and records any service starts.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes one recorded start per call, so the loop also picks up
        // starts queued by helpers run earlier in the loop and ends when none remain.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            try {
                // The started component must be an IntentService: asSubclass throws
                // ClassCastException otherwise, and an unknown class name becomes an
                // AssertionError.
                Class<? extends IntentService> helper = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
                // handleIntent runs the helper's onHandleIntent on the test thread, so its work
                // and broadcasts are complete when this returns.
                Robolectric.buildIntentService(helper, next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idles after each helper so whatever it posted to the main thread runs before the
            // next start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The cache service's broadcasts since the last call, as "ACTION STATUS-or-FILENAME;". */
    private String broadcasts() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Any other app broadcast is skipped; only the cache service's broadcast actions are
            // kept.
            if (action.startsWith(BASE + "AudioCache.broadcast.")) {
                // Keeps the last dotted segment, so an action ending in ".broadcast.STATUS_CHANGE"
                // becomes STATUS_CHANGE.
                text.append(action.substring(action.lastIndexOf('.') + 1));
                // STATUS comes before FILENAME when present, giving entries such as "STATUS_CHANGE
                // QUEUED;" or "SAVED first.dat;".
                for (String extra : new String[] {"STATUS", "FILENAME"}) {
                    if (intent.hasExtra(BASE + "extra." + extra)) {
                        text.append(' ').append(intent.getStringExtra(BASE + "extra." + extra));
                    }
                }
                text.append(';');
            }
        }
        // Clearing means each call reports only what was sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return text.toString();
    }

    @Test
    public void downloadFetchesIntoTheCacheOnceThenFindsItThere() {
        start(service, "DOWNLOAD", "FROM_URI", EPISODE);

        // A first download must pass through QUEUED, DOWNLOADING and DOWNLOADED, each status
        // change except QUEUED followed by its own broadcast.
        assertEquals("STATUS_CHANGE QUEUED;STATUS_CHANGE DOWNLOADING;DOWNLOADING;STATUS_CHANGE DOWNLOADED;DOWNLOADED;", broadcasts());
        File file = new File(service.getPath(EPISODE));
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        // The file must have exactly this byte length, so a partial write fails here.
        assertEquals(104 * 38 * 2, file.length());
        assertTrue(service.isCached(EPISODE));

        // Repeating the download must not fetch again: the item goes to READY and ALREADY_IN_CACHE
        // is sent.
        start(service, "DOWNLOAD", "FROM_URI", EPISODE);

        assertEquals("STATUS_CHANGE READY;ALREADY_IN_CACHE;", broadcasts());
    }

    @Test
    public void aWebPageIsRefused() {
        String page = MediaServer.BASE_URL + "/index.html";
        start(service, "DOWNLOAD", "FROM_URI", page);

        // The HTML page must end in ERROR and leave no file at its cache path.
        assertEquals(CacheState.ERROR, service.getStatus(page));
        assertFalse(new File(service.getPath(page)).exists());
        // The error broadcast is the last one recorded; it carries the URI under FILE and a
        // message naming the text/html content type.
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(BASE + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(page, error.getStringExtra(BASE + "extra.FILE"));
        assertTrue(error.getStringExtra(BASE + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReady() {
        start(service, "DOWNLOAD", "FROM_URI", EPISODE);
        File file = new File(service.getPath(EPISODE));
        // Discards the download's broadcasts so that only the delete's broadcasts are compared.
        broadcasts();

        start(service, "DELETE", "FROM_URI", EPISODE);

        assertFalse(file.exists());
        assertFalse(service.isCached(EPISODE));
        // After the delete the item remains known with status READY instead of being dropped.
        assertEquals("STATUS_CHANGE READY;DELETED;", broadcasts());
    }

    @Test
    public void aSavedCacheLoadsInAnotherService() {
        start(service, "DOWNLOAD", "FROM_URI", EPISODE);
        // The position is set after the download so that the saved cache records it; the second
        // service must read back 1500.
        service.setPlaybackPosition(EPISODE, 1500);
        // The save goes through start(), so any helper it starts has finished before the other
        // service loads.
        start(service, "SAVE_CACHE", "FILENAME", "saved_cache.dat");

        AudioCacheService other = newService();
        start(other, "LOAD_CACHE", "FILENAME", "saved_cache.dat");

        CacheItem item = other.getItem(EPISODE);
        assertEquals(service.getPath(EPISODE), item.path);
        assertTrue(item.persisted);
        assertEquals(CacheState.DOWNLOADED, item.status);
        assertEquals(1500, item.position);
    }

    @Test
    public void selectFileSavesTheCurrentFileBeforeLoadingTheNext() {
        // selectFile is called directly rather than through an intent, so runStartedServices has
        // to follow it to run the work it started.
        service.selectFile("first.dat");
        runStartedServices();
        // Gives first.dat's cache an entry that can be seen to leave and then come back.
        service.setStatus(EPISODE, CacheState.QUEUED);
        broadcasts();

        // Switching files must save first.dat before loading second.dat, which has no entry for
        // the episode.
        service.selectFile("second.dat");
        runStartedServices();

        assertEquals("SAVED first.dat;LOADED second.dat;", broadcasts());
        assertFalse(service.hasEntry(EPISODE));

        // Selecting first.dat again loads what was saved at the switch, which restores QUEUED.
        service.selectFile("first.dat");
        runStartedServices();

        assertEquals(CacheState.QUEUED, service.getStatus(EPISODE));
    }
}
