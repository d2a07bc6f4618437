/*
 * A plain data holder with public fields that AudioCacheMap changes in place. Its defaults
 * describe a song never seen: status READY, size 0, unpinned and no file.
 */
package com.vallanor.songforbabysleep;

import java.io.Serializable;

/**
 * One song in an AudioCacheMap, keyed there by the song's source URI. Serializable so that the map
 * can be saved and loaded by AudioCacheSaver and AudioCacheLoader.
 */
public class CacheItem implements Serializable {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;
    public int size;
    // Pinned items are downloaded on purpose; a dropped entry's file is only deleted when unpinned.
    public boolean pinned;
    /**
     * The empty string, not null, marks "no file"; AudioCacheMap checks for it with length() > 0.
     */
    public String filePath = "";

    // The item reported for a key that the map does not hold
    public static CacheItem empty() {
        return new CacheItem();
    }
}
