/*
 * Keeps a screen's tracks in one private list with a current index that always points at an item
 * or is -1. PlaylistBuilder gathers items from parallel resource arrays, fetching podcast feeds
 * over HTTP on the calling thread, and build() hands a copy of them to a new Playlist. advance and
 * moveToPrevious move the index as repeatMode dictates, and shuffle reorders the list while
 * keeping the same item current. PlaylistLoader writes every field and item as JSON to a private
 * app file and reads it back; both nested classes keep a volatile state field that other threads
 * can read.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist of a screen: its tracks in playing order, the current track, and how playback moves
 * on (playlist and repeat modes).
 */
public class Playlist {

    /**
     * Only stored, copied and saved in this file; shuffle() does not consult it.
     */
    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read by advance and moveToPrevious: ONE_TRACK keeps the track only when it completes on its
     * own, ALL_TRACKS wraps at both ends, and OFF stops at both ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves to another track: the listener asked, or the track came to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    /**
     * Has a single constant, so it is carried through build and JSON but never chooses between
     * behaviours here.
     */
    public enum LoadPolicy {
        AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String creator;
    public String infoUrl;
    /**
     * The asset folder of the playlist's asset tracks: the part of the id before its '/'.
     */
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    public String activityClassName;
    /**
     * Saved and restored by PlaylistLoader by constant name; nothing else in this file changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Held as given, not copied; it must support set(), since shuffle reorders it in place and an
     * unmodifiable list would throw UnsupportedOperationException.
     */
    private final List<AudioItem> items;
    private int currentIndex;

    /**
     * Package-private, so outside the package playlists come from PlaylistBuilder.build or
     * PlaylistLoader; an empty list starts with no current track.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // The '/' must come after at least one character: an id of "pop/best" gives folder "pop",
        // while "/best", "best" and a null id all give "".
        this.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether a playlist's arrays hold a podcast feed, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the state that playlists share: they keep none, so there is nothing to check.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index, or null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the current track, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any index outside 0..size()-1 becomes -1 instead of being clamped: setting 5 on a five-item
     * list clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * The -1 test keeps index -1 from matching when there is no current track, so -1 never counts
     * as current.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of this very item, -1 when it isn't in the playlist.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with this uri, -1 when there is none.
     */
    public int indexOfUri(String uri) {
        // Items with a null uri are skipped, and a null argument always gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the other playlist is this screen's playlist too: the same id.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, so two playlists whose ids are both null are not the same
        // screen's playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other playlist has the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Checks sizes first so the loop never runs past the other list; two empty playlists count
        // as the same order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the other playlist is this one in the same state: the same tracks in the same order
     * and the same current track.
     */
    public boolean isEqualTo(Playlist other) {
        // Titles, modes, playerState and other fields are not compared; the identity test comes
        // first, so a playlist with a null id is equal only to itself.
        return this == other || (matches(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        // Captured before reordering because the index would otherwise point at whatever item
        // landed there; with no current track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /**
     * Moves to the next track. At the end of a track with ONE_TRACK, the same track stays; past the
     * last track, ALL_TRACKS starts over and OFF stops there.
     *
     * @return whether there is a track to play
     */
    public boolean advance(AdvanceReason reason) {
        // An empty playlist never advances, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        // Only natural completion repeats the track; a MANUAL skip under ONE_TRACK moves on and,
        // past the end, stops as under OFF. With no current track this falls through and, since -1
        // + 1 is 0, starts at the first item.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int next = currentIndex + 1;
        // With three items on index 2, OFF or ONE_TRACK returns false and leaves the index at 2,
        // while ALL_TRACKS wraps to 0.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track; before the first one, ALL_TRACKS goes to the last.
     *
     * @return whether it moved
     */
    public boolean moveToPrevious() {
        // From index 0 under OFF or ONE_TRACK nothing changes and false is returned; with no
        // current track (-1) the same holds except under ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Under ALL_TRACKS both index 0 and -1 jump to the last item, index 4 in a five-item list.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four resource arrays of a screen (files, titles, descriptions,
     * track types). A podcast feed entry is read over HTTP into its episodes.
     */
    public static class PlaylistBuilder {
        /**
         * Finds the first run of exactly four digits standing as a whole word, so a two-digit day
         * or a clock time such as 10:00:00 is passed over; with no match, year becomes "".
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /**
         * PENDING until the first addTracks, RUNNING while adding, DONE after build, and CANCELLED
         * from cancel() at any time; CANCELLED is never left.
         */
        private enum BuildState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String creator;
        public String infoUrl;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the loop in addTracks before its
         * next entry; a feed already being read still finishes first.
         */
        private volatile BuildState state = BuildState.PENDING;

        /**
         * Leaves id and title null; a Playlist built with a null id gets folder "" and matches no
         * other playlist.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // All four arrays are read at the same index and files sets the count, so a shorter
            // titles, descriptions or types array throws ArrayIndexOutOfBoundsException once it
            // runs out.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds an item for each entry; a podcast feed adds its episodes, or none when it can't be
         * read.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves the state on; a call after build keeps DONE, and a
            // cancelled builder stays cancelled.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            for (int i = 0; i < files.length && state != BuildState.CANCELLED; i++) {
                // valueOf throws IllegalArgumentException for a name that is not a TrackType
                // constant, and that is not caught here.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (type == AudioItem.TrackType.PODCAST_FEED) {
                    // For a feed entry the file string is the feed URL and its title and
                    // description are unused; a network or parse failure is printed and skipped,
                    // so the remaining entries are still added.
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        public Playlist build() {
            // Copies the list so that adding more tracks to the builder, or shuffling the
            // playlist, does not affect the other.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.creator = creator;
            playlist.infoUrl = infoUrl;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.loadPolicy = loadPolicy;
            playlist.activityClassName = activityClassName;
            // A cancelled builder still returns a playlist with whatever items it gathered, but
            // stays CANCELLED so isCancelled keeps reporting it.
            if (state != BuildState.CANCELLED) {
                state = BuildState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        /**
         * Walks the RSS with a pull parser: before any item, title and itunes:author set channel
         * values; an item tag starts a new REMOTE episode that inherits them, its child tags fill
         * the episode, and the item's end tag adds it only if it got an enclosure url.
         */
        private static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Each timeout is 10000 ms, so a stalled server raises SocketTimeoutException, an
            // IOException that addTracks catches.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns prefixed names such as
                // itunes:author, which the comparisons below match literally.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String channelTitle = "";
                String channelAuthor = "";
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // Starts with an empty uri, so an item that never has an enclosure
                            // fails the length check at its end tag and is dropped.
                            episode = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
                            episode.album = channelTitle;
                            episode.host = channelAuthor;
                        } else if (episode == null) {
                            if ("title".equals(tag)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the loop's next() continues after it.
                                channelTitle = parser.nextText();
                            } else if ("itunes:author".equals(tag)) {
                                channelAuthor = parser.nextText();
                            }
                        } else if ("enclosure".equals(tag)) {
                            // A missing url attribute gives null, which the end-tag check also
                            // rejects.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("itunes:author".equals(tag)) {
                            episode.artist = parser.nextText();
                        } else if ("category".equals(tag)) {
                            episode.genre = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            episode.date = parser.nextText();
                            Matcher year = YEAR.matcher(episode.date);
                            episode.year = year.find() ? year.group(1) : "";
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                        if (episode.uri != null && episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        // Clearing the episode sends later tags back to the channel branch until
                        // the next item starts.
                        episode = null;
                    }
                }
            } finally {
                // The stream is closed by try-with-resources before this finally runs, and the
                // connection is released even when parsing threw.
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Saves a playlist whole to a file in the app's storage and loads it back, with the file's
     * time stamp.
     */
    public static class PlaylistLoader {

        /**
         * load and save set LOADING or SAVING, then move to LOADED, SAVED or FAILED only if the
         * state was not changed meanwhile; nothing here sets IDLE again or CANCELLED.
         */
        public enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can read progress or overwrite it, for example
         * with CANCELLED, and load or save will then leave it alone.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the loaded file was last written, in milliseconds since the epoch.
         */
        public long lastModified;
        /**
         * Null after the no-argument constructor until a load succeeds; save reads its items, so
         * it must be set first.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, one that isn't a playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // Resolves the name in the app's private files directory, the same place
            // openFileOutput writes in save, so the two pair by filename.
            File file = context.getFileStreamPath(filename);
            byte[] data;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; an IOException here or from opening
                // leaves state at LOADING and reaches the caller.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            // Set even when the JSON below turns out invalid.
            lastModified = file.lastModified();
            try {
                Playlist loaded = fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
                // A state changed by another thread during the read, such as CANCELLED, wins: the
                // result is dropped and the state kept.
                if (state == LoadState.LOADING) {
                    playlist = loaded;
                    state = LoadState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (state == LoadState.LOADING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * The playlist that was loaded, or the one given to save.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A toJson failure sets FAILED and is rethrown as IOException; a write failure leaves
         * state at SAVING and propagates.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            byte[] data;
            try {
                data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            if (state == LoadState.SAVING) {
                state = LoadState.SAVED;
            }
        }

        /**
         * org.json drops a key whose value is null, so null fields are absent from the file; on
         * load optString gives "" for item fields but null for playlist fields, so a null item
         * title comes back as "".
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            // Reads the playlist's private list directly, in its current, possibly shuffled,
            // order.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("genre", item.genre)
                        .put("date", item.date)
                        .put("host", item.host)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("creator", playlist.creator)
                    .put("infoUrl", playlist.infoUrl)
                    .put("playlistMode", playlist.playlistMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("loadPolicy", playlist.loadPolicy.name())
                    .put("activityClassName", playlist.activityClassName)
                    .put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items, type, playlistMode, repeatMode, loadPolicy and playerState are required and
            // throw JSONException when absent; an item saved with a null uri has no uri key and
            // also throws.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                item.genre = o.optString("genre");
                item.date = o.optString("date");
                item.host = o.optString("host");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.creator = json.optString("creator", null);
            playlist.infoUrl = json.optString("infoUrl", null);
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            // Goes through setCurrentIndex, so a missing key or a saved index beyond the items,
            // say 4 with three items, becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
