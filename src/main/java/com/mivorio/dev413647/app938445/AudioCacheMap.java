/*
 * Per-file cache state keyed by track URI. Setters create an item on first use, and getters fall
 * back to an empty item without storing it. The path helpers turn an item's file name into a path
 * under the external cache directory. Only the item map survives serialization.
 */
package com.mivorio.dev413647.app938445;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by track URI. AudioCacheLoader and AudioCacheSaver read and
 * write it whole (Java serialization); the listeners are not stored.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface MapDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared instance built without a delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Transient, so both listeners are null after deserialization until set again; setState checks
     * statusListener for null.
     */
    public transient CacheHelper.StatusListener statusListener;
    public transient MapDeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why hasItem and getItem test for null before
     * using the key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty item on first use, so every setter has an item to write to.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The listener is called after the state is stored, so a getState call from it returns the new
     * state.
     */
    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setItemValue(String key, int value) {
        item(key).value = value;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setCacheFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** The other map's items replace this map's items of the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean hasItem(String key) {
        // A null key gives false instead of the exception a ConcurrentHashMap lookup would throw.
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing or null key yields CacheItem.empty(), which is not added, so hasItem stays
        // false for that key.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public boolean hasCachedFile(String key) {
        CacheItem item = getItem(key);
        // True only when the item is marked downloaded and has a non-empty file name.
        return item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /** The cache directory: the app's cache folder on external storage. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev413647.app938445/cache/audio").getPath();
    }

    /**
     * The path of the key's cached file, "" when the item has no file name. An argument that is
     * not a key is taken as a file name in the cache directory (the pages pass CacheItem.fileName).
     */
    public String getCachedFilePath(String keyOrFileName) {
        // Example: if key k is stored with fileName f.mp3, the result is the cache directory plus
        // /f.mp3; an argument f.mp3 that is not a key gives the same path. A stored key whose
        // fileName is null or empty gives an empty string, and so does a null argument.
        String fileName = hasItem(keyOrFileName) ? getItem(keyOrFileName).fileName : keyOrFileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return getCacheDirectory() + "/" + fileName;
    }

    /** A name that depends only on the URI (a name-based UUID), with the URI's extension. */
    public String createCacheFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // The same URI always yields the same name: one ending in .mp3 gives the UUID plus .mp3,
        // and one with no extension gives the UUID alone.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return extension != null && extension.length() > 0 ? name + "." + extension : name;
    }
}
