package com.mivorio.dev728034.app872487;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen with a current track and the repeat and shuffle modes that
 * decide where next and previous go. A screen builds it from its resource arrays, or its playlist
 * manager expands, saves and loads it on a worker thread.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum SyncMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** The assets folder of the bundled tracks (src/main/assets/audio). */
    static final String AUDIO_FOLDER = "audio";

    /** The playlist's name, e.g. "Audio447697/playlist_3"; same id, same playlist. */
    public String id;
    /** Class name of the screen that owns the playlist. */
    public String playlistId;
    public String title;
    public String author;
    public String album;
    public String category;
    public String imageUrl;
    public String link;
    public String description;
    public String audioFolder = AUDIO_FOLDER;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The play order while shuffling: positions to item indexes. */
    private List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when a track type of the arrays is expanded over the network, so the playlist comes
     * from the playlist manager rather than straight from the arrays.
     */
    static boolean hasExpandableTracks(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen reconciles its playlist with the service's. Playlists share no
     * state, so there is nothing to prepare.
     */
    static void beginSync() {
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
        return item == null ? null : item.uri;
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

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.tracksMatch(getItem(trackAt(position)), other.getItem(other.trackAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** A new play order for SHUFFLE, led by the current track so that every other one follows once. */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves the current track to the next one in play order; with none, to the first. After the
     * last, OFF stays there and both repeat modes go round to the first. A track that COMPLETED
     * under ONE_TRACK stays current; a manual move leaves the repeated track too.
     */
    public void advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int position = positionOf(currentIndex);
        int next = position + 1;
        if (next >= size()) {
            next = repeatMode == RepeatMode.OFF ? position : 0;
        }
        currentIndex = trackAt(next);
    }

    /** The mirror of advance: before the first, OFF stays there and the repeat modes go round to the last. */
    public void moveToPrevious() {
        int position = positionOf(currentIndex);
        int previous = position == -1 ? 0 : position - 1;
        if (previous < 0) {
            previous = repeatMode == RepeatMode.OFF ? 0 : size() - 1;
        }
        currentIndex = trackAt(previous);
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int trackAt(int position) {
        if (position < 0 || position >= size()) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Builds a playlist: a screen from its resource arrays (Context constructor, withResources),
     * a playlist manager from the same arrays with the feeds expanded (id and title constructor,
     * addTracks on the worker thread, cancel from the main thread).
     */
    public static class PlaylistExpander {
        String playlistName;
        String playlistId;
        SyncMode syncMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String title;
        String author;
        String album;
        String category;
        String imageUrl;
        String link;
        String description;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.READY;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.playlistName = id;
            this.title = title;
        }

        PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Adds a track per entry. A PODCAST entry is fetched with an HTTP GET and replaced by the
         * items of its RSS feed that have an enclosure; a feed that cannot be read fails the build.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.State.STARTED;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type.isExpandable()) {
                    state = PlaylistLoader.State.RUNNING;
                    try {
                        addFeedTracks(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.State.FAILED;
                        return this;
                    } catch (RuntimeException e) {
                        // cancel() disconnects from another thread, which can also break the
                        // connection's own state.
                        if (!cancelled) {
                            throw e;
                        }
                    }
                    state = PlaylistLoader.State.STARTED;
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            state = PlaylistLoader.State.FINISHED;
            return this;
        }

        private void addFeedTracks(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = feed;
            try {
                if (cancelled) {
                    return;
                }
                InputStream in = feed.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && item != null && "title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && item != null && "item".equals(tag)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection = null;
                feed.disconnect();
            }
        }

        /** Stops addTracks, also while it waits for a feed. */
        void cancel() {
            cancelled = true;
            HttpURLConnection feed = connection;
            if (feed != null) {
                feed.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return state == PlaylistLoader.State.STARTED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        /** The playlist, or null when a feed failed. */
        Playlist build() {
            if (state == PlaylistLoader.State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistName;
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.author = author;
            playlist.album = album;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.description = description;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. The file holds the save
     * time ("timestamp", ms) that the managers' age check reads, the playlist's fields and its
     * tracks.
     */
    public static class PlaylistLoader {

        public enum State {
            READY, STARTED, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** Set to CANCELLED by a manager on the main thread to stop a load. */
        public volatile State state = State.READY;
        public long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; a file that is no playlist fails the loader. */
        void load(Context context, String filename) throws IOException {
            setState(State.STARTED);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                setState(State.RUNNING);
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.playlistId = json.optString("playlistId", null);
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.album = json.optString("album", null);
                loaded.category = json.optString("category", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.description = json.optString("description", null);
                loaded.audioFolder = json.optString("audioFolder", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setState(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(State.FAILED);
            }
        }

        /** Writes the whole file, stamped with the current time; a save is not cancelled. */
        void save(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("playlistId", playlist.playlistId).put("title", playlist.title)
                        .put("author", playlist.author).put("album", playlist.album).put("category", playlist.category)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                        .put("description", playlist.description).put("audioFolder", playlist.audioFolder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasError() {
            return state == State.FAILED;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
