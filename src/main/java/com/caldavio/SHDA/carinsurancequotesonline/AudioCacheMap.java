package com.caldavio.SHDA.carinsurancequotesonline;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL and kept in least recently used order. Past the
 * capacity the least recently used item is dropped and its file deleted, with the result sent to
 * the delete listener. Every status change goes to the status listener. The listeners are not
 * written to the file.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {

        void onFileDeleted(String key, String path, boolean ok);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    transient CacheServiceApi.StatusListener statusListener;
    transient DeleteListener deleteListener;

    private final int capacity;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {

        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

        if (size() <= capacity)
            return false;

        File file = new File(eldest.getValue().filePath);
        if (file.exists()) {
            boolean ok = file.delete();
            if (deleteListener != null)
                deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), ok);
        }
        return true;
    }

    static AudioCacheMap read(File file) throws IOException {

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    synchronized void write(File file) throws IOException {

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        }
    }

    /**
     * The entries of the other map join this one, replacing those with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {

        synchronized (other) {
            putAll(other);
        }
    }

    // The item for the key, added when the map does not hold it yet.
    private CacheItem item(String key) {

        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            put(key, item);
        }
        return item;
    }

    public synchronized boolean hasCacheItem(String key) {

        return containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {

        CacheItem item = get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getItemStatus(String key) {

        return getCacheItem(key).status;
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {

        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the item's progress step together with its status.
     */
    public synchronized void updateItemStatus(String key, int step, CacheItem.CacheStatus status) {

        item(key).progress = step;
        setItemStatus(key, status);
    }

    public synchronized void setItemDownloaded(String key, boolean downloaded) {

        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {

        item(key).progress = progress;
    }

    public synchronized boolean isCached(String key) {

        CacheItem item = get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized String getCachedFilePath(String key) {

        return getCacheItem(key).filePath;
    }

    public synchronized void setCachedFilePath(String key, String path) {

        item(key).filePath = path;
    }

    public synchronized String getItemFileName(String key) {

        return new File(getCachedFilePath(key)).getName();
    }

    /**
     * A folder in the app's own storage.
     */
    public String getCacheDirectory() {

        return new File(AppUtils.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the URL: its hash, then its last segment, e.g.
     * "http://host/a/song.mp3" gives ".../audio_cache/1f2e3d4c_song.mp3".
     */
    public String createCachePath(String url) {

        String name = Uri.parse(url).getLastPathSegment();
        name = (name == null) ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), String.format("%08x", url.hashCode()) + name).getAbsolutePath();
    }
}
