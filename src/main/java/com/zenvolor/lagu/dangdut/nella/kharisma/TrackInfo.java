/*
 * Reads title, artist, album and year from a MediaMetadataRetriever once, at construction, into
 * immutable fields that are never null.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.media.MediaMetadataRetriever;

/**
 * A track's own tags, as its file holds them; a tag the file lacks is "".
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever is only read here. Setting its source beforehand and releasing it
        // afterwards are left to the caller.
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
