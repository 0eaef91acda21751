/*
 * Plays the device's side for screen tests: the constructor starts MediaServer, gives every media
 * source a fixed length, keys the metadata retriever by file contents and binds one shared
 * AudioService. A test tags assets with tagAsset, opens a screen with launch, then drives it
 * through row, contextMenu, play and finish. Each of these that can start services ends in run.
 * run drains the app's started-service queue and idles the main looper after each service, so
 * broadcasts and posted work land before the test asserts. The startId counter and the
 * AudioService instance last for the whole life of one host.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.time.Duration;

import standin.MediaServer;

/**
 * The host's part for the screens' tests, which Android does for the app on a device: it starts
 * the stand-in web server, accepts every media source (as a device's player accepts a playable
 * file) and lets the retriever read an asset's tags, runs the services that the app starts and binds, and starts the screen that the launcher
 * asks for.
 */
class ScreenHost {
    /** The length that the player gives every track, in milliseconds. */
    static final int TRACK_LENGTH = 5000;

    /**
     * The application Robolectric creates for the running test; every started-service and bind
     * record read below belongs to it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Counts start requests across all services this host runs: the first gets 1, the next 2, and
     * none is reused within one host.
     */
    private int startId;

    ScreenHost() throws IOException {
        // Started before any screen or service exists, so a URL they open while being created
        // already answers.
        MediaServer.start();
        // Every source, whatever its path or descriptor, reports TRACK_LENGTH and a preparation
        // delay of 0, so prepare succeeds at once and play() can run a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_LENGTH, 0));
        // Set before tagAsset or any screen opens a descriptor, so both sides turn a descriptor
        // into the same key; see bytesOf.
        DataSource.setFileDescriptorTransform(ScreenHost::bytesOf);
        // Created once and reused: run sends every AudioService start to this instance and binding
        // returns its binder, so a screen's bound connection and its started commands reach the
        // same object.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registers the binder that onBind returns, so any bindService for this component connects
        // to audioService and not to a new instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
        // A new process holds no playlists.
        Audio185172_PlaylistManager.setCurrentPlaylist(null);
        Audio185174_PlaylistManager.setCurrentPlaylist(null);
        Audio185176_PlaylistManager.setCurrentPlaylist(null);
        Audio185179_PlaylistManager.setCurrentPlaylist(null);
        Audio185181_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * A device's metadata retriever reads the file behind whatever descriptor it is given, so the
     * retriever here knows a source by the bytes it holds.
     */
    private static String bytesOf(FileDescriptor fd, long offset) {
        // Reads from offset to the end of the file and hashes those bytes, so two descriptors
        // opened separately on the same asset give the same key, and any two sources with
        // identical bytes share their tags. For a 1000-byte file at offset 200, 800 bytes are read
        // and hashed.
        try {
            FileChannel file = new FileInputStream(fd).getChannel();
            ByteBuffer bytes = ByteBuffer.allocate((int) (file.size() - offset));
            file.read(bytes, offset);
            return "bytes:" + Arrays.hashCode(bytes.array());
        } catch (IOException e) {
            // Wrapped unchecked because the transform is a plain function that cannot declare
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Tells the retriever the tags that an asset's file holds: title, artist, album and year. */
    void tagAsset(String path, String title, String artist, String album, String year) throws IOException {
        // Opening the asset this way gives a descriptor whose bytes, through bytesOf, key the same
        // as any later descriptor the app opens on the same asset.
        AssetFileDescriptor asset = app.getAssets().openFd(path);
        // With the constructor's transform in place, this key comes from bytesOf and not from the
        // descriptor's identity.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Taps the launcher's row and starts the screen it opens, as far as the user sees it. */
    ActivityController<? extends Activity> launch(int row) throws ClassNotFoundException {
        // A fresh launcher on each call; setup runs create, start and resume, so the list is
        // filled before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(row);
        // If the row starts no activity this is null, and the next line throws a
        // NullPointerException.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built from the intent the launcher sent, so the screen sees the same extras; visible
        // attaches its window so its views get laid out.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        // Runs whatever services the screen started while coming up, before the test sees it.
        run();
        return controller;
    }

    /**
     * Runs the services that the app has started, each as Android would, until none is left; the
     * main looper runs in between so that broadcasts arrive.
     */
    void run() {
        // Idles first, so work the screen posted, which may itself start services, is done before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes each intent off the queue; services started while one runs
        // are queued and picked up by later passes, and the loop ends only when the queue is
        // empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (type == AudioService.class) {
                    // The shared instance, so state from earlier starts and from binding carries
                    // over; the flags are always 0.
                    audioService.onStartCommand(intent, 0, ++startId);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // A new IntentService per intent, handled synchronously on this thread and
                    // destroyed afterwards, as the platform stops one once its work is done.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } else {
                    // Any other service is a new instance that is created and started but never
                    // destroyed here.
                    Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                // A started component whose class can't be loaded fails the test rather than being
                // skipped.
                throw new AssertionError(e);
            }
            // Idles after each service, so its broadcasts reach receivers before the next intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list's row at the position, as laid out on the screen. */
    static View row(Activity screen, int position) {
        // The list is the first child of the view with id recycler.
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // Scrolls so the position is among the laid-out children; setSelection alone changes
        // nothing until the next layout.
        rows.setSelection(position);
        // Measures and lays out at the list's current bounds, so the children for the new
        // selection are created now and not on a later frame.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        // Children are indexed from the first visible position: with rows 5 to 9 shown, position 7
        // is child 2. A position still off screen gives null.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    /** Opens the row's context menu with a long press, and picks the entry with the title. */
    void contextMenu(Activity screen, int position, int titleId) {
        // A NullPointerException here means row found no laid-out child for the position.
        row(screen, position).performLongClick();
        // The long press must have opened an AlertDialog, and only the latest dialog is searched.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares each entry's text with the string for titleId, so the first entry with that
            // text is the one clicked.
            if (menu.getAdapter().getItem(i).toString().equals(screen.getString(titleId))) {
                shadowOf(menu).performItemClick(i);
                // Lets services started by the chosen entry run before returning.
                run();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleId));
    }

    /** Lets a screen's running track info lookup end, and its result arrive. */
    static void finish(MetadataTask<?, ?> lookup) throws Exception {
        // A screen that started no lookup passes null, and the looper is still idled.
        if (lookup != null) {
            // Waits at most 10 seconds for the background part; a TimeoutException or the task's
            // own failure surfaces to the test.
            lookup.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, where the player plays, then runs the services. */
    void play(int millis) {
        // Advances the main looper's clock by millis and runs everything scheduled in that span;
        // play(TRACK_LENGTH) covers the full 5000 ms every track has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }
}
