/*
 * Runs SetRingtoneService for one item at a time against a MediaStoreProvider registered under the
 * media store authority. It then checks the broadcast the service sends, the row it inserts, the
 * file that row points to and the default sound it sets. setAs builds the request, handles it
 * synchronously and returns only the last broadcast, and each test reads the inserted row back
 * through the id in the default sound's URI. Asset and served tracks are compared byte for byte
 * with their source, and failing items must leave no row and no default.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions; every key and action used
     * here is NAME plus a suffix.
     */
    private static final String NAME = "com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.";

    /** The host's part: the device's media store, which keeps the rows inserted and knows them as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insert order; the URI for row n, counting from 1, ends in n, so an id maps back
         * as rows.get(id - 1).
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Ids start at 1: the first insert returns the given URI with 1 appended as its id.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Every URI is reported as audio, whatever row it names.
         */
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        /**
         * Nothing can be read back through a query, which always returns null.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new provider per test, so rows starts empty and ids start at 1 in each test.
        mediaStore = new MediaStoreProvider();
        // Takes the media store's place in this test's content resolver, so the service's inserts
        // land in rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }

    private Intent setAs(AudioItem item, int type) {
        // The folder extra names the asset directory; an ASSET item's path is looked up inside it,
        // which is why the first test reads Audio185174/track1.mp3.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(NAME + "AUDIO_ITEM", item)
                .putExtra(NAME + "AUDIO_FOLDER", "Audio185174")
                .putExtra(NAME + "RINGTONE_TYPE", type);
        // handleIntent runs the work synchronously on this thread, so every broadcast has been
        // sent by the time it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts; if the service sent none, get(-1) throws
        // IndexOutOfBoundsException.
        Intent last = sent.get(sent.size() - 1);
        // Cleared so a second call in the same test sees only its own broadcasts.
        sent.clear();
        return last;
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        AudioItem item = new AudioItem("track1.mp3", "Koplo Riang", "", AudioItem.TrackType.ASSET);
        Intent reply = setAs(item, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(NAME + "RINGTONE_SET", reply.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound must be a media store audio URI: removeId drops the
        // trailing id and leaves the base content URI.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));
        // The id in the default URI picks the row: id 1 is rows.get(0).
        ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
        assertEquals("Koplo Riang", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy sits in a folder named for the sound type: Notifications here, Alarms in the
        // next test.
        assertEquals("Notifications", file.getParentFile().getName());
        try (InputStream asset = app.getAssets().open("Audio185174/track1.mp3")) {
            // The copied file must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void aServedEpisodeBecomesTheAlarmSound() throws Exception {
        // Started here because this class has no shared setup for the server.
        MediaServer.start();
        String url = MediaServer.BASE_URL + "/episodes/Audio185174-1.mp3";
        AudioItem item = new AudioItem(url, "Episode 1", "", AudioItem.TrackType.REMOTE);
        Intent reply = setAs(item, RingtoneManager.TYPE_ALARM);

        assertEquals(NAME + "RINGTONE_SET", reply.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Alarms", file.getParentFile().getName());
        // The expected bytes are fetched again from the server, so the copy must equal what the
        // URL serves now.
        try (InputStream episode = new URL(url).openStream()) {
            assertArrayEquals(episode.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void aMissingAssetOrALiveStreamSendsErrorAndSetsNothing() {
        AudioItem missing = new AudioItem("track9.mp3", "Gone", "", AudioItem.TrackType.ASSET);
        Intent reply = setAs(missing, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(NAME + "ERROR", reply.getAction());
        // The error text is the unreadable-source message formatted with the sound type's name.
        assertEquals(app.getString(R.string.unable_to_set_unreadable, app.getString(R.string.notification_sound)),
                reply.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE"));

        AudioItem stream = new AudioItem("http://localhost:18734/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM);
        // A LIVE_STREAM item gets ERROR too, here with the alarm type, which the first case did
        // not use.
        assertEquals(NAME + "ERROR", setAs(stream, RingtoneManager.TYPE_ALARM).getAction());

        // Neither failure inserted a row or changed either default sound.
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
