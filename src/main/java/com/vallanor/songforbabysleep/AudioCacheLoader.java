/*
 * Loads a saved cache map from app-private storage on a background thread and reports the outcome
 * as a local broadcast, so callers never block on reading the file. onHandleIntent first rules out
 * a missing file, then deserializes the map with read and registers it with AudioCacheService. Any
 * failure to read or cast the map becomes an ERROR answer instead of a crash. AudioCacheUpdater
 * uses read as well, so both open a saved map the same way.
 */
package com.vallanor.songforbabysleep;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Started service that, on its worker thread, reads the map in the app file FILENAME and registers
 * it with AudioCacheService before it answers LOADED; FILE_NOT_FOUND or ERROR otherwise. Every
 * answer echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
        // MERGE_AND_DELETE defaults to false, so a plain load never checks the not-found flag.
        boolean merge = intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.MERGE_AND_DELETE", false);

        String event = "LOADED";
        // A merged file is flagged not found once it is deleted, so it is not read again
        if ((merge && AudioCacheService.isNotFound(this, filename)) || !getFileStreamPath(filename).exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before the broadcast goes out, so a receiver of LOADED can
                // already find it with AudioCacheService.getCache.
                AudioCacheService.registerCache(filename, read(this, filename));
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                event = "ERROR";
            }
        }

        // The action is the fixed prefix plus event, e.g.
        // "com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.FILE_NOT_FOUND". filename and
        // merge are sent back so the receiver can tell which request this answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.vallanor.songforbabysleep.extra.FILENAME", filename)
                        .putExtra("com.vallanor.songforbabysleep.extra.MERGE_AND_DELETE", merge));
    }

    /**
     * A ClassCastException escapes when the file holds some other serialized object.
     * Try-with-resources closes the stream, and the file under it, on every path.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
