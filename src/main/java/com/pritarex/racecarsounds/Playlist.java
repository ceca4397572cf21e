package com.pritarex.racecarsounds;

import android.content.Context;

import com.pritarex.racecarsounds.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list with a shuffled order, the current index, the repeat and shuffle modes
 * and the playback state. The screen and the AudioService share one instance.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a next or previous asked for by the user; TRACK_ENDED follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Two playlists with the same key are the same list, whatever their contents.
     */
    public String key;
    public String id;
    public String name;
    public String title;
    public String className;
    /**
     * The assets folder that asset items' uris are relative to; null or empty for the top.
     */
    public String folder;
    public PlaylistSource source;
    public int version;
    public String category;
    public String subtitle;
    public String artwork;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * The item indices in shuffled order; made by shuffle().
     */
    public ArrayList<Integer> shuffledItems;
    int currentIndex = -1;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * The playlist read back by store.load().
     */
    public Playlist(Store store, Context context) {
        JSONObject json = store.json;
        key = json.optString("key", null);
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        className = json.optString("className", null);
        folder = json.optString("folder", null);
        version = json.optInt("version");
        category = json.optString("category", null);
        subtitle = json.optString("subtitle", null);
        artwork = json.optString("artwork", null);
        if (json.has("source")) {
            source = PlaylistSource.valueOf(json.optString("source"));
        }
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playbackState = PlaybackState.valueOf(json.optString("playbackState", PlaybackState.Stopped.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(AudioItem.fromJson(array.optJSONObject(i)));
        }
        array = json.optJSONArray("shuffledItems");
        if (array != null) {
            shuffledItems = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffledItems.add(array.optInt(i));
            }
        }
        currentIndex = json.optInt("currentIndex", -1);
    }

    /**
     * Whether the screen's list is kept in a file by its playlist manager, rather than built from
     * the track arrays each time.
     */
    public static boolean isSavedPlaylist(Context context) {
        return context.getResources().getBoolean(R.bool.saved_playlist);
    }

    /**
     * Callers compare playlists field by field after this. A playlist keeps no derived state that
     * would need bringing up to date first, so there is nothing to prepare.
     */
    public static void beginComparison() {
    }

    public boolean isSameAs(Playlist other) {
        return other != null && key != null && key.equals(other.key);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    public boolean canPlayIndex(int index) {
        return getUri(index).length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new shuffled order that starts with the current track, so that playback goes on
     * from it.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledItems = order;
    }

    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            return shuffledItems;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again with ONE_TRACK;
     * past the last track the list wraps around, unless a track ended with repeat OFF, which
     * returns false and leaves the index where it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (ended && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            List<Integer> order = order();
            int previous = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(previous < 0 ? order.size() - 1 : previous);
        }
    }

    static ArrayList<AudioItem> itemsFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
        }
        return items;
    }

    private static String entry(String[] array, int index) {
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * Builds a playlist from the screen's settings and, for RESOURCES, its track arrays.
     */
    public static class PlaylistBuilder {
        public enum BuilderSourceType { RESOURCES }

        public String key;
        public String className;
        public PlaylistSource source;
        public BuilderSourceType sourceType;
        public ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode defaultRepeatMode = RepeatMode.OFF;
        private ArrayList<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = itemsFrom(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.id = key;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = defaultShuffleMode;
            playlist.repeatMode = defaultRepeatMode;
            if (sourceType == BuilderSourceType.RESOURCES) {
                playlist.items.addAll(tracks);
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON: its fields, its items and the time it was saved.
     */
    public static class Store {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;
        JSONObject json;
        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under filename, and IOException when
         * the file cannot be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(item.toJson());
                }
                JSONObject root = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("key", playlist.key).put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("className", playlist.className)
                        .put("folder", playlist.folder).put("version", playlist.version)
                        .put("category", playlist.category).put("subtitle", playlist.subtitle)
                        .put("artwork", playlist.artwork)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackState", playlist.playbackState.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", items);
                if (playlist.shuffledItems != null) {
                    root.put("shuffledItems", new JSONArray(playlist.shuffledItems));
                }
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * True once the load or save is cancelled, whatever it read or wrote.
         */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds the whole playlist from the four track arrays, carrying over the base playlist's id,
     * name and metadata.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public int version;
        public String category;
        public String subtitle;
        public String artwork;
        private final String id;
        private final String name;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.key = id;
            playlist.id = id;
            playlist.name = name;
            playlist.version = version;
            playlist.category = category;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            playlist.items = itemsFrom(files, titles, descriptions, trackTypes);
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
