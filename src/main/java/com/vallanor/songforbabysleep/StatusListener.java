/*
 * The contract for status callbacks between AudioCacheService and bound clients. The callback gets
 * the item's key and its new status, and AudioCacheMap calls it only when the status actually
 * changes.
 */
package com.vallanor.songforbabysleep;

/**
 * Implemented by AudioCacheService; a bound client hands it the callback that hears of every change
 * of an item's status.
 */
public interface StatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    void setStatusListener(StatusCallback listener);
}
