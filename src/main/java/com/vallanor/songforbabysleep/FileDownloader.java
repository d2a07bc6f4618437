/*
 * Downloads one file per intent with HttpURLConnection, streams it straight to disk and reports
 * each stage (DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR) as a local broadcast. Several
 * checks run before any bytes are written: an existing file without OVERWRITE, a status outside
 * 2xx, and an unacceptable content type. IntentService handles one intent at a time, so downloads
 * queue up instead of running in parallel.
 */
package com.vallanor.songforbabysleep;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Started service that fetches FROM_URI over HTTP into TO_PATH on its worker thread. Each answer is
 * a local broadcast that carries all the extras it was started with, since AudioCacheService hands
 * them on to AudioCacheUpdater.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.vallanor.songforbabysleep.extra.TO_PATH"));

        // Without OVERWRITE an existing file is left alone
        if (!intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.OVERWRITE", false) && file.exists()) {
            send(answer(intent, "CANCELLED"));
            return;
        }

        // DOWNLOADING is sent before connecting, so a receiver may see it for a request that then
        // ends in ERROR.
        send(answer(intent, "DOWNLOADING"));
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it also
            // ends in ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.vallanor.songforbabysleep.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. code / 100 keeps 200 through 299: 404 / 100 is 4,
            // which throws, and the message with the code becomes ERROR_MESSAGE.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }

            // The type is compared without its parameters, e.g. "text/html; charset=utf-8"
            String type = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent
                    .getStringArrayListExtra("com.vallanor.songforbabysleep.extra.UNACCEPTABLE_MIME_TYPES");
            // A missing Content-Type or a missing list skips the check. For example, "audio/mpeg"
            // passes when the list names only "text/html".
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + " for " + uri);
            }

            // The length is -1 when the server sends none. In that case bytes never equals it, and
            // progress is reported on time alone.
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgressTime = 0;
            // FileOutputStream truncates an existing file, which is how OVERWRITE replaces it.
            // Both streams close before DOWNLOADED is sent.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    // At most four progress answers a second, and always the last one
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports. For
                    // example, a 12-byte body with length 12 reports once, with PROGRESS_BYTES and
                    // TOTAL_BYTES both 12.
                    if (now - lastProgressTime >= 250 || bytes == totalBytes) {
                        lastProgressTime = now;
                        send(answer(intent, "PROGRESS")
                                .putExtra("com.vallanor.songforbabysleep.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.vallanor.songforbabysleep.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            send(answer(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Nothing is left at TO_PATH after a failure
            file.delete();
            // ERROR_MESSAGE is the exception's toString, e.g. "java.io.IOException: HTTP 404 for "
            // followed by the URI.
            send(answer(intent, "ERROR")
                    .putExtra("com.vallanor.songforbabysleep.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    private Intent answer(Intent request, String event) {
        // Copying the request's extras lets receivers match answers to requests by FROM_URI and
        // TO_PATH without keeping their own state.
        return new Intent("com.vallanor.songforbabysleep.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
