/*
 * Tests Playlist's ordering and navigation on playlists built in memory from generated asset
 * items, without any service. Shuffle must keep every item and the current one. advance and
 * moveToPrevious must follow RepeatMode at the ends of the list. matches, isEqualTo and the index
 * lookups must compare ids, contents, URIs and objects as each test expects.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.AdvanceReason;
import com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Items are named track0.mp3 to track<size-1>.mp3, so URIs are unique and indexOfUri can find
     * each one.
     */
    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("track" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist(id, items);
    }

    @Test
    public void shuffleKeepsEveryItemOnceAndTheCurrentOneCurrent() {
        Playlist playlist = playlist("Audio185174/p", 20);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();

        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        // Twenty distinct URIs means the shuffle lost and duplicated nothing.
        assertEquals(20, uris.size());
        // The current item must be the very same object after the shuffle.
        assertSame(current, playlist.getCurrentItem());
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist playlist = playlist("Audio185174/p", 3);
        playlist.setCurrentIndex(2);

        playlist.repeatMode = RepeatMode.OFF;
        // With OFF at the last index, completion returns false and the index stays at 2.
        assertFalse(playlist.advance(AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK returns true but stays at 2.
        assertTrue(playlist.advance(AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0.
        assertTrue(playlist.advance(AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // A manual move leaves the track even when it repeats, and previous wraps back under ALL_TRACKS.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void matchesByIdAndFindsItemsByUri() {
        Playlist playlist = playlist("Audio185174/p", 3);
        // matches compares ids only, so a one-item playlist with the same id matches.
        assertTrue(playlist.matches(playlist("Audio185174/p", 1)));
        assertFalse(playlist.matches(playlist("Audio185179/p", 3)));
        assertFalse(playlist.matches(null));
        // isEqualTo also compares contents, so a size of 2 against 3 fails.
        assertFalse(playlist.isEqualTo(playlist("Audio185174/p", 2)));
        assertTrue(playlist.isEqualTo(playlist("Audio185174/p", 3)));

        assertEquals(1, playlist.indexOfUri("track1.mp3"));
        assertEquals(-1, playlist.indexOfUri("missing.mp3"));
        // An item with equal fields is not found: indexOf is expected to find only the exact
        // object held, unlike indexOfUri.
        assertEquals(-1, playlist.indexOf(new AudioItem("track1.mp3", "Track 1", "", AudioItem.TrackType.ASSET)));
        assertEquals(2, playlist.indexOf(playlist.getItem(2)));
    }
}
