/*
 * Holds one playlist track's uri, title, description, tag strings and TrackType, and carries it
 * between components as a Parcelable. Tracks are matched by uri and type only, never by title or
 * tags, through isSameTrack and the null-tolerant areSame. writeToParcel and CREATOR must keep the
 * same field order, because the parcel holds the strings by position only. The type travels as its
 * enum name.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (type) and what is known of it.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of track an entry of a playlist's _types array is.
     */
    public enum TrackType {
        /** A sound file among the app's assets, under the playlist's folder. */
        ASSET,
        /** A sound file on the device. */
        FILE,
        /** A sound file on a web server, which may be cached. */
        REMOTE,
        /** A live stream. */
        LIVE_STREAM,
        /** A podcast feed, which expands into its episodes. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every empty() caller gets this same object, so writing its public fields changes it for all
     * of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * The tag fields start as "" rather than null. Only uri, title, description and type come from
     * the constructor.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String date = "";
    public String host = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Whether the track is a file on a web server, which can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Whether the uri is a web address that others can open, so it can be shared.
     */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Whether both items are the same track: the same uri and type.
     */
    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even another null uri. Example: two items with uri "a.mp3"
        // and types ASSET and FILE are not the same track.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    /**
     * Whether two items, either of which may be null, are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and an item are not, in either order: a null a needs a
        // null b, and a non-null a hands a null b to isSameTrack, which rejects it.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(date);
        out.writeString(host);
        // The enum goes out by name and comes back through TrackType.valueOf in CREATOR, so both
        // ends must know the same constant.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor strings are read first, in the order they were written. The
            // type is passed as null here and set last, after the six tag strings, to match
            // writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.date = in.readString();
            item.host = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
