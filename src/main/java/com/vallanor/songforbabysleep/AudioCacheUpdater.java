/*
 * Records a finished download in a cache map that is no longer the live one, so the result is kept
 * after the user switches maps mid-download. It prefers the registered map, falls back to reading
 * the file, changes the entry, and writes the whole map back with AudioCacheSaver.write. A map
 * read from the file lives only for this call, and its callbacks are null, so no status listener
 * hears this change.
 */
package com.vallanor.songforbabysleep;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started in the foreground by AudioCacheService (action SET_DOWNLOADED) for a download that ended
 * after its map stopped being live: in AUDIO_CACHE_FILENAME's map, the registered one or else the
 * one in its file, KEY is marked downloaded and pinned at PATH and the file is written. It answers
 * SAVED, CANCELLED when there is no such map, or ERROR, with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Same foreground rule as AudioCacheSaver, with notification id 3 so both can be up at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // A service started with startForegroundService must call startForeground
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.vallanor.songforbabysleep.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.KEY");

        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // No registered map and no file gives CANCELLED; a file that cannot be read gives
            // ERROR through the catch.
            if (map == null && getFileStreamPath(filename).exists()) {
                map = AudioCacheLoader.read(this, filename);
            }
            if (map == null) {
                event = "CANCELLED";
            } else {
                // The path and pin are set before the status, so the entry already passes isCached
                // when its status turns DOWNLOADED. On a registered map with a statusCallback, the
                // listener hears the change with the item already complete.
                map.setFilePath(key, intent.getStringExtra("com.vallanor.songforbabysleep.extra.PATH"));
                map.setItemPinned(key, true);
                map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            event = "ERROR";
        }

        // putExtras copies every extra of the request, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.vallanor.songforbabysleep.AudioCacheUpdater.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
