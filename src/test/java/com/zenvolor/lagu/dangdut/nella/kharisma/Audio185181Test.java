/*
 * Robolectric test of the fifth launcher row's screen. A tapped row plays and shows its controls,
 * times and current-row marker, and the track info dialog shows a tagged asset's fields. Each test
 * makes its own ScreenHost and launches index 4, with no shared fields.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screen "Lagu Kenangan" (Audio185181), started from the launcher's fifth row. */
@RunWith(RobolectricTestRunner.class)
public class Audio185181Test {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapPlaysTheTappedTrack() throws Exception {
        ScreenHost host = new ScreenHost();
        // Kept as a plain Activity, since only views and the service are inspected.
        Activity screen = host.launch(4).get();

        ScreenHost.row(screen, 1).performClick();
        host.run();
        // After 2000 ms of play, the seek bar and the time have moved, though the exact second is
        // not pinned.
        host.play(2000);
        View shown = screen.getWindow().getDecorView();

        assertEquals("Surat Cinta", host.audioService.getCurrentItem().title);
        // Checks the PlaybackState enum directly rather than isPlaying().
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Surat Cinta", text(shown, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertNotEquals("0:00", text(shown, R.id.time_current));
        assertEquals("0:05", text(shown, R.id.time_total));
        // The list itself also flags row 1 as the current track.
        assertEquals(View.VISIBLE, ScreenHost.row(screen, 1).findViewById(R.id.current_marker).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        ScreenHost host = new ScreenHost();
        // Cast here because infoTask is a field of this screen class.
        Audio185181 screen = (Audio185181) host.launch(4).get();
        host.tagAsset("Audio185181/track1.mp3", "Kenangan Lama", "Nella Kharisma", "Lagu Kenangan", "2015");

        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // This screen names its lookup infoTask; the dialog is read after that task finishes.
        ScreenHost.finish(screen.infoTask);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View shown = info.getWindow().getDecorView();
        assertEquals("Kenangan Lama", text(shown, R.id.title_text));
        assertEquals("Nella Kharisma", text(shown, R.id.artist_text));
        assertEquals("Lagu Kenangan", text(shown, R.id.album_text));
        assertEquals("2015", text(shown, R.id.year_text));
        // The description is not passed to tagAsset, so it does not come from the file's tags.
        assertEquals("Lagu kenangan masa lalu.", text(shown, R.id.description_text));
    }
}
