package com.mivorio.dev728034.app872487;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: the CacheItem of each track, keyed by the track's url. It holds at most
 * maxEntries items; past that the least recently used one is dropped and its kept file deleted.
 * The screens' background tasks call into it, so every member that reads or changes the items is
 * synchronized.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the cached files; AudioCacheService sets it when it is created. */
    static String directory = "";

    AudioCacheApi.CacheStatusListener statusListener;
    AudioCacheMap.CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, AudioCacheMap.CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean full = size() > maxEntries;
                if (full && eldest.getValue().cached) {
                    String path = new File(directory, eldest.getValue().fileName).getAbsolutePath();
                    boolean deleted = new File(path).delete();
                    final AudioCacheMap.CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return full;
            }
        };
    }

    /** The key's item, added as a blank one if the cache does not hold it yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Copies the other map's items into this one, replacing those under the same keys. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        final AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** The flag that the key's file is kept in the cache. */
    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Never null: a key the cache does not hold gives a blank item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return directory;
    }

    /** A new file path in the cache directory for the url; the hash keeps same-named files apart. */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(directory, name).getAbsolutePath();
    }

    /** Keeps the name of the key's file; the file lies in the cache directory. */
    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /**
     * The absolute path of a file in the cache directory, named by its key (a track's url, as
     * AudioCacheService asks) or by the cached file's name (as the screens ask, with
     * CacheItem.fileName). "" when there is no such file name.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        return name.length() > 0 ? new File(directory, name).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** Writes the items, eldest first: their count, then key, state, flag, file name and progress of each. */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Reads items as write wrote them. */
    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = item(data.readUTF());
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.cached = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
        }
    }
}
