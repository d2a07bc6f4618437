/*
 * Keeps per-song download state in an LruCache, which cannot itself be serialized, so this class
 * wraps it and rebuilds it on load. Every write goes through edit, which creates a missing entry
 * and refreshes its recency; reads through getItem never add entries. Evictions delete files
 * through entryRemoved, and status changes reach statusCallback. Both callbacks must be set again
 * after a map is deserialized.
 */
package com.vallanor.songforbabysleep;

import android.net.Uri;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * The cached songs, keyed by source URI and bounded to size entries: past that, the least recently
 * used entries are dropped, and the file of a dropped entry that isn't pinned is deleted and
 * reported to deleteCallback. Saved and loaded whole by serialization; the callbacks are not saved.
 */
public class AudioCacheMap implements Serializable {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    // Shared map that holds nothing
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(1, null);

    public transient DeleteCallback deleteCallback;

    // Told of each real change of an item's status
    public transient StatusListener.StatusCallback statusCallback;

    /**
     * The entry bound passed to LruCache. With the default sizeOf every entry counts as one, so a
     * size of 10 keeps at most ten keys. It is not transient, so it survives serialization and
     * readObject can rebuild items with it.
     */
    private final int size;

    /**
     * Transient because LruCache is not Serializable; writeObject and readObject carry its
     * contents as a snapshot instead.
     */
    private transient LruCache<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        items = createItems();
    }

    private LruCache<String, CacheItem> createItems() {
        return new LruCache<String, CacheItem>(size) {
            @Override
            protected void entryRemoved(boolean evicted, String key, CacheItem oldValue, CacheItem newValue) {
                // Only entries dropped for the size bound lose their file
                if (evicted && !oldValue.pinned && oldValue.filePath.length() > 0) {
                    // An empty filePath means no file was recorded, so nothing is deleted.
                    // Replacements by put arrive with evicted false and keep their file. success
                    // is false when the path names a folder that still holds files.
                    File file = new File(oldValue.filePath);
                    if (file.exists()) {
                        boolean success = file.delete();
                        if (deleteCallback != null) {
                            deleteCallback.onDelete(key, oldValue.filePath, success);
                        }
                    }
                }
            }
        };
    }

    // The item for key, added when missing
    private CacheItem edit(String key) {
        // The get also marks the key as most recently used. The put below can evict the least
        // recently used entry, which may delete that entry's file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is a fresh object that is never stored, so changing its fields does not
        // change the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = edit(key);
        // Setting the same status twice notifies only once, as the tests check with QUEUED.
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public void setItemSize(String key, int size) {
        edit(key).size = size;
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        // The size is set before the status, so a status listener that reads the item already sees
        // the new size.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public void setItemPinned(String key, boolean pinned) {
        edit(key).pinned = pinned;
    }

    public void setFilePath(String key, String path) {
        edit(key).filePath = path;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        // For an unknown key the path is "", and so is the name.
        return new File(getFilePath(key)).getName();
    }

    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        // Both a pin and a non-empty path are needed. In the tests, a path set before
        // setItemPinned is called reports false.
        return item.pinned && item.filePath.length() > 0;
    }

    public boolean isDownloading(String key) {
        CacheItem.CacheItemStatus status = getItem(key).status;
        return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * Android sets java.io.tmpdir to the app's cache folder, so no Context is needed here.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // A new path in getDirectory that keeps the URI's file name
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), UUID.randomUUID() + "-" + (name != null ? name : "")).getPath();
    }

    // The other map's entries win
    public void mergeFrom(AudioCacheMap other) {
        // Each put replaces the entry for its key with evicted false, so that file is kept. When
        // the other map brings new keys past size, the least recently used entries are evicted and
        // their unpinned files are deleted.
        putAll(other.items.snapshot());
    }

    private void putAll(Map<String, CacheItem> entries) {
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            // Entries are put in the order the map yields them. An LruCache snapshot lists the
            // least recently used first, so reloading keeps the recency order.
            items.put(entry.getKey(), entry.getValue());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The entries are written after the default fields, so readObject must read in the same
        // order: size first, then the entries.
        out.writeObject(items.snapshot());
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields are null after deserialization, so items is rebuilt here with the
        // restored size before the entries go back in. deleteCallback and statusCallback stay null
        // until a caller sets them.
        items = createItems();
        putAll((Map<String, CacheItem>) in.readObject());
    }
}
