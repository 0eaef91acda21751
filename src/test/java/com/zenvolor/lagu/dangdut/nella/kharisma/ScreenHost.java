package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.IOException;
import java.time.Duration;

import standin.MediaServer;

/**
 * The host's part for the screens' tests, which Android does for the app on a device: it starts
 * the stand-in web server, accepts every media source (as a device's player accepts a playable
 * file), runs the services that the app starts and binds, and starts the screen that the launcher
 * asks for.
 */
class ScreenHost {
    /** The length that the player gives every track, in milliseconds. */
    static final int TRACK_LENGTH = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private int startId;

    ScreenHost() throws IOException {
        MediaServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_LENGTH, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
        // A new process holds no playlists.
        Audio185172_PlaylistManager.setCurrentPlaylist(null);
        Audio185174_PlaylistManager.setCurrentPlaylist(null);
        Audio185176_PlaylistManager.setCurrentPlaylist(null);
        Audio185179_PlaylistManager.setCurrentPlaylist(null);
        Audio185181_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the launcher's row and starts the screen it opens, as far as the user sees it. */
    ActivityController<? extends Activity> launch(int row) throws ClassNotFoundException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        run();
        return controller;
    }

    /**
     * Runs the services that the app has started, each as Android would, until none is left; the
     * main looper runs in between so that broadcasts arrive.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (type == AudioService.class) {
                    audioService.onStartCommand(intent, 0, ++startId);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the given time pass on the main looper, where the player plays, then runs the services. */
    void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }
}
