package com.lantavel.rihanna;

import android.net.Uri;

import com.lantavel.rihanna.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache of one cache file: track URI -> CacheItem (file path, downloaded flag,
 * state, progress). All methods are synchronized, since the screens' sync tasks and the helper
 * services use a map from their own threads. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** A neutral map that nobody writes to. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;
    static volatile String directory;

    volatile StatusListener statusListener;
    volatile MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The folder downloads go to: AudioCacheService sets "audio_cache" in its files dir on create. */
    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder for a track: its last path segment, made safe for a file name,
     * after a hash of the whole URI so two tracks of the same name do not meet.
     */
    public String makeFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "track";
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * True when the track is marked downloaded and its file exists.
     */
    public boolean isCached(String key) {
        String path;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null || !item.downloaded || item.fileName.isEmpty())
                return false;
            path = item.fileName;
        }
        return new File(path).exists();
    }

    /**
     * The file path of a track, or "" when none is recorded. A key that is not a track but an
     * absolute path (a CacheItem's fileName) is that path.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.fileName;
        if (key != null && new File(key).isAbsolute())
            return key;
        return "";
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = path != null ? path : "";
    }

    /**
     * A copy of the track's entry, or an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * A change of state is told to the status listener.
     */
    public void setState(String key, CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state)
                return;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int percentage) {
        item(key).progress = percentage;
    }

    /**
     * Takes in the entries of src, which are newer than this map's: each replaces this map's
     * entry, except that an entry not downloaded does not replace one that is.
     */
    public void mergeFrom(AudioCacheMap src) {
        Map<String, CacheItem> newer = new HashMap<>();
        synchronized (src) {
            for (Map.Entry<String, CacheItem> e : src.items.entrySet())
                newer.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                CacheItem old = items.get(e.getKey());
                if (old == null || e.getValue().downloaded || !old.downloaded)
                    items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes every entry: a version, a count, then key, file, flag, state name and progress.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote. An unknown state name throws IllegalArgumentException.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION)
            throw new IOException("unknown cache file version");
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
