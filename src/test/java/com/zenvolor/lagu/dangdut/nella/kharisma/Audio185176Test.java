/*
 * Robolectric test of the screen on the launcher's third row (index 2). It covers the five titles
 * the screen lists, playback started by a tap, and the track info dialog for a tagged asset and
 * for the live stream row. setUp builds a fresh ScreenHost for every test.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screen "Lagu Terbaru" (Audio185176), started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio185176Test {
    private ScreenHost host;
    private Audio185176 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // get() on the returned controller hands back the launched activity, cast to its screen
        // class.
        screen = (Audio185176) host.launch(2).get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsItsTracksAndATapPlaysTheTappedOne() {
        // Row order is two asset tracks, then the live stream at index 2, then two episodes.
        String[] titles = {"Rindu Baru", "Jalan Pulang", "Radio Dangdut Live", "Episode 1", "Episode 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(ScreenHost.row(screen, i), R.id.title));
        }
        ScreenHost.row(screen, 1).performClick();
        // Assertions follow host.run(), so the tap has been processed first.
        host.run();
        assertEquals("Jalan Pulang", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Jalan Pulang", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // Must run before the context menu, since the lookup reads the tags at this asset path.
        // The description is not one of the tags.
        host.tagAsset("Audio185176/track1.mp3", "Rindu Baru", "Nella Kharisma", "Lagu Terbaru", "2019");
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The info dialog is looked up only after ScreenHost.finish(loadTask) returns.
        ScreenHost.finish(screen.loadTask);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Rindu Baru", text(info, R.id.title_text));
        assertEquals("Nella Kharisma", text(info, R.id.artist_text));
        assertEquals("Lagu Terbaru", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Lagu rindu yang baru dirilis.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamsFigures() throws Exception {
        host.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        ScreenHost.finish(screen.loadTask);
        String figures = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text);
        // Asserts just the status line and the label; the listener numbers are free.
        assertTrue(figures, figures.startsWith("Online\nListeners: "));
    }
}
