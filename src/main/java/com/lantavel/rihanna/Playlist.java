package com.lantavel.rihanna;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index. A screen's key ("Audio556225/playlist_...") is
 * both the list's id and the asset folder its bundled tracks lie in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String folder;
    /** Class name of the screen that shows this list. */
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String category;
    public String author;
    public String artwork;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
        this.ownerClass = ownerOf(id);
    }

    /**
     * The screen's class from the id's first path segment: "Audio556225/playlist_..." belongs to
     * com.lantavel.rihanna.Audio556225. Null when the id has no such segment.
     */
    private static String ownerOf(String id) {
        if (id == null || id.indexOf('/') <= 0) {
            return null;
        }
        return Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
    }

    /** Called before a screen compares its list with the service's; there is nothing to set up. */
    static void prepare() {
    }

    /** True when the track types hold a remote playlist entry, which only EXPAND can fetch. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the following track in the list's (possibly shuffled) order, wrapping to the first. */
    void next(AdvanceReason reason) {
        if (!items.isEmpty()) {
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** Moves to the track before, wrapping to the last. */
    void previous() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /** Reorders the tracks in place; the current track stays current. */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Same playlist: same id. */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** Same tracks in the same order, as when the other list is this one or a copy of it. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist. Screens set key, modes and owner and add tracks from their resource
     * arrays; managers pass id and folder and add the arrays they read. A "playlist" entry is an
     * M3U file at an HTTP URL: build() fetches it on the calling thread and puts its entries in
     * its place. An entry that cannot be fetched is left out.
     */
    public static class PlaylistExpander {
        private static final String[] AUDIO_EXTENSIONS = {".mp3", ".ogg", ".m4a", ".aac", ".wav", ".flac"};

        /** The screen's key: both id and folder of the built list. */
        public String key;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String description;
        public String category;
        public String author;
        public String artwork;

        private String id;
        private String folder;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled;
        private volatile boolean pending = true;
        private volatile boolean running;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when cancelled. */
        Playlist build() {
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist(key != null ? key : id, key != null ? key : folder);
                if (ownerClass != null) {
                    playlist.ownerClass = ownerClass;
                }
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.artwork = artwork;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            fetch(files[i], titles[i], descriptions[i], playlist.items);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        /** Reads the M3U file at url into items; #EXTINF titles are used when present. */
        private void fetch(String url, String title, String description, List<AudioItem> items) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = isAudioFile(line) ? AudioItem.TrackType.FILE
                                : line.startsWith("http") ? AudioItem.TrackType.STREAM : null;
                        if (type != null) {
                            items.add(new AudioItem(line, entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                                    description, type));
                        }
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static boolean isAudioFile(String uri) {
            String lower = uri.toLowerCase(Locale.US);
            for (String extension : AUDIO_EXTENSIONS) {
                if (lower.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /** May be called from another thread; build() stops between entries. */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** Created but not yet building. */
        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir. timestamp is the time the
     * file was saved, in ms.
     */
    public static class PlaylistLoader {
        public enum LoadAction { CANCEL }

        public volatile long timestamp;
        /** Set to CANCEL from another thread to stop a load. */
        public volatile LoadAction action;

        private Playlist playlist;
        private volatile boolean failed;
        private volatile boolean loading;
        private volatile boolean saving;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is no playlist
         * makes hasFailed() true.
         */
        void load(Context context, String file) throws IOException {
            loading = true;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                loading = false;
            }
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist list = new Playlist(json.optString("id", null), json.optString("folder", null));
            if (json.has("ownerClass")) {
                list.ownerClass = json.getString("ownerClass");
            }
            list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            list.description = json.optString("description", null);
            list.category = json.optString("category", null);
            list.author = json.optString("author", null);
            list.artwork = json.optString("artwork", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                list.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type"))));
            }
            timestamp = json.getLong("timestamp");
            return list;
        }

        /** The list read by load(); null before a load or when it failed. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the list with the current time as its timestamp. */
        void save(Context context, String file) throws IOException {
            saving = true;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("ownerClass", playlist.ownerClass);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                json.put("timestamp", timestamp);
                Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isCancelled() {
            return action == LoadAction.CANCEL;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }
    }
}
