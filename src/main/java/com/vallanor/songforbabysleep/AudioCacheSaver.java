/*
 * Writes a registered cache map to app-private storage from a foreground service, so the write can
 * finish while the app is in the background. The map is looked up by name in AudioCacheService's
 * registry when the intent is handled. A map unregistered in the meantime therefore yields
 * CANCELLED instead of a write. AudioCacheUpdater shares the write method.
 */
package com.vallanor.songforbabysleep;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Started in the foreground by AudioCacheService: on its worker thread it writes the map registered
 * under FILENAME to the app file of that name, and answers SAVED, CANCELLED when no map is
 * registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * onCreate runs once per service instance, before any intent is handled, so the notification
     * is up before the first write. Id 2 keeps it apart from AudioCacheUpdater's 3, and the
     * "audio_cache" channel is the one the service tests expect AudioCacheService to create.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // A service started with startForegroundService must call startForeground
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
        // A null here means nothing is registered under filename, which is reported as CANCELLED.
        AudioCacheMap map = AudioCacheService.getCache(filename);

        String event = "SAVED";
        if (map == null) {
            event = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException e) {
                event = "ERROR";
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.vallanor.songforbabysleep.AudioCacheSaver.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.vallanor.songforbabysleep.extra.FILENAME", filename));
    }

    // The file lives at getFileStreamPath(filename)
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. A failure part way through
        // surfaces as an IOException, and the caller answers ERROR.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }
}
