/*
 * Robolectric test of the fourth launcher row's screen, driven as a user would drive it: tapping a
 * row to play, then opening track info for a tagged asset and for the live stream. There is no
 * setUp, so each test calls launch() itself. trackInfo() wraps the long-press, the menu pick and
 * the wait on metadataTask.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.MediaServer;

/** The "Radio Dangdut" screen, launcher row 3, as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio185179Test {
    private ScreenHost host;
    private Audio185179 screen;

    private void launch() throws Exception {
        host = new ScreenHost();
        screen = (Audio185179) host.launch(3).get();
    }

    private View row(int position) {
        return ScreenHost.row(screen, position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row, picks Track info in its context menu and waits for the info dialog. */
    private View trackInfo(int position) throws Exception {
        host.contextMenu(screen, position, R.string.audio_context_menu_track_info);
        // This screen keeps its lookup in metadataTask, not in loadTask as the other screens do.
        ScreenHost.finish(screen.metadataTask);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info.getWindow().getDecorView();
    }

    @Test
    public void aTappedRowPlaysThatTrack() throws Exception {
        launch();
        assertEquals("Lagu Permintaan", text(row(1), R.id.title));

        row(1).performClick();
        host.run();
        // Playing for 2000 ms moves the seek bar and the current time off zero before the checks.
        host.play(2000);

        assertEquals("Lagu Permintaan", host.audioService.getCurrentItem().title);
        assertEquals("Lagu Permintaan", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void trackInfoShowsAnAssetsOwnTags() throws Exception {
        launch();
        // Tagged after launch but before the lookup, which reads these values.
        host.tagAsset("Audio185179/track1.mp3", "Salam Pendengar", "Nella Kharisma", "Radio Dangdut", "2016");

        View info = trackInfo(0);

        assertEquals("Salam Pendengar", text(info, R.id.title_text));
        assertEquals("Nella Kharisma", text(info, R.id.artist_text));
        assertEquals("Radio Dangdut", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertEquals("Sapaan untuk para pendengar setia.", text(info, R.id.description_text));
        // An asset track has no stream figures, so that view is GONE rather than blank.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsListenersAndBitrate() throws Exception {
        launch();

        View info = trackInfo(2);

        // Lines are joined with the platform separator, so the test splits on it rather than on a
        // fixed newline.
        String separator = System.getProperty("line.separator");
        // The title view holds the row title, a blank line, and the stream's title from
        // MediaServer.
        assertEquals("Radio Dangdut Live" + separator + separator + MediaServer.STREAM_TITLE, text(info, R.id.title_text));
        String[] stats = text(info, R.id.shoutcast_text).split(separator);
        // Five lines: status, current and unique listeners, a line not checked here, capacity, and
        // bitrate.
        assertEquals(5, stats.length);
        assertEquals(screen.getString(R.string.metadata_status_online), stats[0]);
        // Counts vary, so only the pattern is matched, e.g. "Listeners: 3 (2 unique)".
        assertTrue(stats[1], stats[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
        assertEquals(screen.getString(R.string.metadata_max_listeners, MediaServer.CAPACITY), stats[3]);
        // The expected text comes from the app's format strings, so it follows their wording.
        assertEquals(screen.getString(R.string.metadata_bitrate, 32), stats[4]);
    }
}
