/*
 * Android service that owns the live map of cached audio entries keyed by URI and drives
 * downloads, deletes and the saving and loading of that map by handing each job to another
 * service. Requests arrive as onStartCommand actions or as direct calls through the binder.
 * Results come back on the local broadcast bus to four receivers registered in onCreate, which
 * update the map and re-broadcast them under this service's own action names. The live map sits in
 * cache, next to the save-file name it belongs to in currentFilename, and a static registry keyed
 * by that name lets callers fetch any map by name. lastChangeTime and lastSaveTime decide when a
 * save is due, while pendingDownloads and activeDownloads hold the service in the foreground until
 * the last download ends.
 */
package com.vallanor.songforbabysleep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusListener {

    /**
     * Maps save-file names to their maps, shared by all instances because it is static. It is
     * created lazily by registerCache, so it stays null until the first registration, and readers
     * check for null. ConcurrentHashMap allows reads and writes from several threads without extra
     * locking.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Carries every broadcast this class sends and receives. It is only set in onCreate, so no
     * broadcast method may run before then.
     */
    LocalBroadcastManager broadcaster;

    /**
     * A null receiver field means that receiver is not registered. onCreate registers only null
     * fields and onDestroy unregisters and nulls them, so each receiver is registered at most once
     * per service lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Current cache file related info
    String currentFilename = "";

    /**
     * Name of the load in flight, "" when there is none. startLoad drops a request equal to it,
     * and the plain-load, CANCELLED, FILE_NOT_FOUND and ERROR branches of the loader receiver
     * clear it once they answer.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, "" when there is none. Only one name is tracked, so starting a
     * save for another key replaces it, and the saver receiver then ignores results whose FILENAME
     * differs.
     */
    private String savingFilename;

    // Next cache file to load upon completion of a save
    private String pendingFilename = "";

    /**
     * Wall-clock milliseconds taken when a SAVED result arrives, not when the save starts. With
     * lastChangeTime it drives hasChanged: a change at 1000 and a save at 900 means changed; a
     * SAVED result at 1200 makes it unchanged.
     */
    private long lastSaveTime;
    /**
     * Set from the status callback and after every load or merge. Both timestamps start at 0, so a
     * fresh instance reports no change until the first status event.
     */
    private long lastChangeTime;

    /**
     * Incremented once for each startNotification call. Each finish handler in the receivers
     * decrements it when the download belongs to the current map or is pending, and clamps it at
     * 0. When it reaches 0, the handler saves if needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight. The ArraySet is created on first add and set back to null
     * when it empties, so null means nothing is pending; isPending checks for that.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and then reused, so every download and progress update writes to the same builder
     * and the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Single external listener, possibly null; setStatusListener replaces it.
     */
    private StatusListener.StatusCallback statusListener;

    /**
     * Attached to every map this class creates or adopts. It turns the map's own delete results
     * into DELETED or ERROR broadcasts, and onDestroy detaches it from the live map.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Fields initialise in declaration order and statusCallback is declared further down, so it is
     * still null here. That is why onCreate attaches it rather than this initialiser.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // Default cache size
    static int getDefaultCacheSize() {
        // Passed as the size argument of every map this class builds: this initialiser, onCreate
        // and switchCache. Changing it changes all three.
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is made for every bind call; bound clients reach the
        // public methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receiver registrations below and before any broadcast method
        // runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Assigned before any request is handled, so later NetworkStatus.isOnline() checks run
        // after it is set. The application context avoids holding a reference to the service
        // itself in a static field.
        NetworkStatus.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel for Android Oreo+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            // Must match the channel id in getNotificationBuilder, or the download notification
            // has no channel on API 26 and above.
            String channelId = "audio_cache";
            // Low importance plus the settings below keep the progress notification silent, hidden
            // on the lock screen and without a badge.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map if onDestroy nulled it on an earlier lifetime or it is the shared
        // EMPTY_CACHE placeholder, so the live map is always a fresh instance of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        // Status changes only reach broadcasts, lastChangeTime and the external listener once this
        // callback is attached.
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            // Each filter lists exactly the actions its receiver branches on. An intent is
            // delivered only if all of its categories are in the filter, and adding
            // CATEGORY_DEFAULT accepts intents tagged with it, as this class tags its own
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.vallanor.songforbabysleep.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.vallanor.songforbabysleep.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.vallanor.songforbabysleep.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.vallanor.songforbabysleep.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.vallanor.songforbabysleep.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallanor.songforbabysleep.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.vallanor.songforbabysleep.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.vallanor.songforbabysleep.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // Resetting alongside registration means a new lifetime starts with no save in flight;
            // onDestroy clears it the same way.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // Receives the results for work that FileDownloaderReceiver hands to AudioCacheUpdater
        // when a download finishes under a map other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallanor.songforbabysleep.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.vallanor.songforbabysleep.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.vallanor.songforbabysleep.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    // All we need to do is mark the changed status and call the broadcast
    // with a matching action.
    private StatusCallback statusCallback = new StatusCallback() {
        // Every status change from the attached map goes to both the local broadcast and the
        // external listener. The timestamp update makes the next saveIfChanged, or a SAVE_CACHE
        // request with ONLY_IF_CHANGED, go through.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // Any change to status is considered a sign that the saved file
            // needs to be updated.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast to local listeners
            broadcastStatusChange(key, status);

            // Notify external listener
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void setStatusListener(StatusCallback listener) {
        // Null removes the listener; a later call replaces the earlier one.
        statusListener = listener;
    }

    private void broadcastStatusChange(String key, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();

        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum name, so a receiver can turn it back with
        // CacheItemStatus.valueOf, and FILE carries the URI key.
        intent.putExtra("com.vallanor.songforbabysleep.extra.STATUS", status.name());
        intent.putExtra("com.vallanor.songforbabysleep.extra.FILE", key);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM only make sure the service is
        // running and has run onCreate, and unknown actions change nothing.
        String action = intent.getAction();

        if (action.equals("com.vallanor.songforbabysleep.AudioCache.action.START")) {
            // NOP
        } else if (action.equals("com.vallanor.songforbabysleep.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFilename. If both are empty, key
            // stays null or "" and startSave ignores it.
            String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
            // If an override filename was not specified, use the current filename
            if (key == null || key.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    key = currentFilename;
                }
            }
            // If not specified as only if changed or if overrding by request
            // or if it has actually changed, start the save service
            if (!intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                // With ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 700, nothing is
                // saved. Without that extra, or with it false, a save is always requested.
                requestSave(key);
            }
        } else if (action.equals("com.vallanor.songforbabysleep.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    key = currentFilename;
                }
            }
            // Uses the same fallback rule as SAVE_CACHE; startLoad ignores a null or empty key.
            startLoad(key);
        } else if (action.equals("com.vallanor.songforbabysleep.AudioCache.action.SET_ITEM")) {
            // NOP
        } else if (action.equals("com.vallanor.songforbabysleep.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false, and the autoplay PendingIntent may be
            // absent.
            boolean overwrite = intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped here. A refusal for no map, a bad URI or being offline
            // sends no broadcast from this path.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.vallanor.songforbabysleep.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");

            // The result is dropped; the outcome is reported later by the DELETED or ERROR
            // broadcasts from the delete task.
            delete(uri);
        }

        // If the process is killed, the system does not recreate the service unless start intents
        // are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregister all receivers
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no result broadcast can touch the map while it is
            // being saved and detached below.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If we have changes, save the cache
        saveIfChanged();

        // startSave has already put this map into the static registry under currentFilename, so it
        // stays reachable there after its callbacks are detached and the field is cleared.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }

        // With cache null, the public accessors return their fallbacks (an empty item, "" or
        // false) and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    /**
     * A null or empty key is ignored and a null map removes the entry. Putting a map under an
     * existing name replaces the old one, so registerCache("a", m2) after registerCache("a", m1)
     * leaves only m2.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        if (map != null)
            cacheRegistry.put(key, map);
        else
            cacheRegistry.remove(key);
    }

    static boolean isNotFound(Context context, String key) {
        // Reads the boolean "notfound_"+key from the private "AudioCacheService" preferences,
        // defaulting to false. An empty key gives false, but the key must not be null because
        // length() is called first.
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String notFoundKey = "notfound_" + key;
                return prefs.getBoolean(notFoundKey, false);
            }
        }

        return false;
    }

    /**
     * Only ever writes true under the same "notfound_" prefix that isNotFound reads. apply()
     * updates the in-memory preferences at once and writes to disk later, so isNotFound sees the
     * flag straight away.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + key;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }

        return null;
    }

    /**
     * Null or empty keys and null maps are skipped. A key equal to savingFilename is dropped until
     * SAVED, CANCELLED or ERROR clears it.
     */
    private void startSave(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null) {
                // Don't save again if already saving this key
                if (!key.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Registered before the saver starts, so getCache(key) returns this map while
                    // the save runs.
                    registerCache(key, map);

                    intent.putExtra("com.vallanor.songforbabysleep.extra.FILENAME", key);
                    savingFilename = key;
                    // On API 26 and above this starts the saver as a foreground service, which
                    // must call startForeground soon; below that it behaves like startService.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            // Always saves under currentFilename; if that is still "", startSave does nothing.
            startSave(currentFilename, cache);
        }
    }

    final void requestSave(String key) {
        // Saves the live map under any key given. When the key differs from currentFilename, the
        // live map is also registered under that second name.
        startSave(key, cache);
    }

    // Check for changed status
    private boolean hasChanged() {
        // Strictly greater, so equal timestamps count as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Setters applied by one caller stay on the shared builder for the next build:
        // startDownload resets only the text, so progress left by an earlier download is still
        // there.
        if (notificationBuilder == null) {
            int smallIcon = android.R.drawable.stat_sys_download;
            // Must equal the channel id created in onCreate.
            String channelId = "audio_cache";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(smallIcon)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void startNotification(Notification notification) {
        // Each call counts one more download, but the notification id is fixed, so several
        // downloads share one foreground notification while the counter tracks how many are
        // running.
        activeDownloads++;

        // Puts the service into the foreground; stopForeground(true) in the receivers reverses
        // this and removes the notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    public final void setItemSize(String key, int size) {
        // These setters act on whatever map is live at call time and do nothing after onDestroy
        // has cleared cache.
        if (cache != null)
            cache.setItemSize(key, size);
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setItemSizeAndStatus(key, size, status);
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setItemPinned(key, pinned);
        }
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but has no message and an empty FILE, so
     * listeners cannot tell which entry failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vallanor.songforbabysleep.extra.FILE", "");

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();

        // The loaded name travels in FILENAME, unlike the download broadcasts, which use FROM_URI.
        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vallanor.songforbabysleep.extra.FILENAME", key);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();

        // Used for both load and save cancellations, so the action alone does not say which one
        // ended.
        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vallanor.songforbabysleep.extra.FILENAME", key);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();

        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vallanor.songforbabysleep.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.vallanor.songforbabysleep.extra.FILE", key);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The key is the URI and the path is the file that was deleted.
        intent.putExtra("com.vallanor.songforbabysleep.extra.FROM_URI", key);
        intent.putExtra("com.vallanor.songforbabysleep.extra.TO_PATH", path);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vallanor.songforbabysleep.extra.FROM_URI", key);
        intent.putExtra("com.vallanor.songforbabysleep.extra.TO_PATH", filePath);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();

        // Separate from DOWNLOADED so listeners can tell a file found on disk from one just
        // fetched; it carries the same FROM_URI and TO_PATH extras.
        intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vallanor.songforbabysleep.extra.FROM_URI", key);
        intent.putExtra("com.vallanor.songforbabysleep.extra.TO_PATH", filePath);

        broadcaster.sendBroadcast(intent);
    }

    final void startLoad(String key) {
        // Null, empty, or already-loading names are ignored. The loader is started with plain
        // startService, unlike the saver and updater.
        if (key != null && key.length() > 0) {
            // Don't load same cache if active operation for this key
            if (!key.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.vallanor.songforbabysleep.extra.FILENAME", key);
                loadingFilename = key;
                startService(intent);
                // Starting this load also satisfies a queued load for the same name, so the saver
                // receiver will not start it again.
                if (key.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * When no map is registered under filename, a new empty map is made live and registered, and a
     * load starts. When the loader's LOADED result comes back while this name is still current,
     * switchCache runs again with delete true, adopts the registered map, and calls mergeFrom on
     * it with the map it replaces, unless both are the same object. currentFilename is set last,
     * but the LOADED check happens later, after it is set.
     */
    final void switchCache(String filename, boolean delete) {
        AudioCacheMap storedCache = getCache(filename);

        if (storedCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;
            registerCache(filename, cache);

            startLoad(filename);
        } else {
            storedCache.deleteCallback = deleteCallback;
            storedCache.statusCallback = statusCallback;

            if (delete && cache != null && storedCache != cache) {
                // Merge the current cache into the stored one
                storedCache.mergeFrom(cache);
            }

            cache = storedCache;
        }

        currentFilename = filename;
    }

    final boolean isPending(String key) {
        // Null-safe for both the set and the key.
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        // ArraySet keeps each URI once, so adding again on DOWNLOADING does not duplicate it.
        pendingDownloads.add(key);
    }

    /**
     * Returns true without starting anything when the URI is already pending or its cached file
     * exists, and false for no map, an empty URI or being offline. Otherwise it starts the
     * notification (one more active download), marks the URI QUEUED, assigns a file path, starts
     * the downloader and records the URI as pending.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // If url is already pending, pretend it worked
        if (isPending(uri))
            return true;

        // If cache is not initialized or url is not sane, return (fail)
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // If file already exists, report it as already cached
        if (!overwrite && cache.isCached(uri)) {
            // Only reached when overwrite is false and the map says the entry is cached. If the
            // file is gone from disk, the code falls through and downloads again.
            String path = cache.getFilePath(uri);

            // Extra check to ensure cache map is up to date with reality
            // (since the delete method is waiting for an async task, it cannot
            // be completely trusted
            File file = new File(path);
            if (file.exists()) {
                cache.setItemStatus(uri, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        // Checked after the cache lookup, so files already on disk are reported even when offline.
        if (!NetworkStatus.isOnline())
            return false;

        // Done before anything else changes, so every download that starts also increments
        // activeDownloads.
        startNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // Set queued status so UI can indicate something is happening
        cache.setItemStatus(uri, CacheItem.CacheItemStatus.QUEUED);

        // Check to make sure cache exists and get a filename inside it
        new File(cache.getDirectory()).mkdirs();
        // The directory is created first so the downloader can write to the path that is stored in
        // the map here and read back below.
        String filename = cache.createFileName(uri);
        cache.setFilePath(uri, filename);

        // Start the download
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.vallanor.songforbabysleep.extra.FROM_URI", uri);
        intent.putExtra("com.vallanor.songforbabysleep.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("com.vallanor.songforbabysleep.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY", autoPlay);
        // Records which map asked for the download. FileDownloaderReceiver compares it with
        // currentFilename, so results that arrive after a switch go to the updater instead of the
        // new map.
        intent.putExtra("com.vallanor.songforbabysleep.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.vallanor.songforbabysleep.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Always false, whatever overwrite was passed; overwrite only decides whether the
        // cached-file shortcut above is taken.
        intent.putExtra("com.vallanor.songforbabysleep.extra.OVERWRITE", false);

        // Require the remote file be something other than an HTML page
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        // The downloader receives text/html as an unacceptable type, so a page returned in place
        // of audio can be refused.
        intent.putStringArrayListExtra("com.vallanor.songforbabysleep.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);
        // Added after the downloader starts; a repeat request for the same URI then returns true
        // at the top without a second notification.
        addPending(uri);
        return true;
    }

    public final boolean download(String uri) {
        // Download without overwrite or autoplay, using the same return rules as startDownload.
        return startDownload(uri, false, false, null);
    }

    public final boolean delete(final String key) {
        // Returns false for no map, an empty key, being offline, or an uncached key. Otherwise it
        // returns true before the delete finishes, even when the path is empty and nothing
        // happens.
        if (cache != null && key != null && key.length() > 0
                && NetworkStatus.isOnline() && cache.isCached(key)) {
            final String filePath = cache.getFilePath(key);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Delete actual file on background thread
                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // Only reset the entry on success
                                cache.setItemPinned(key, false);
                                cache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });

                    deleteFileTask.execute(filePath);
                } else {
                    // Reset the entry if the file isn't present on the storage
                    cache.setItemPinned(key, false);
                    cache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        // These accessors give neutral fallbacks once cache has been cleared in onDestroy.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final boolean isDownloading(String key) {
        return (cache != null)? cache.isDownloading(key) : false;
    }

    public final boolean isCached(String key) {
        return (cache != null)? cache.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return (cache != null)? cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return (cache != null)? cache.getFileName(key) : "";
    }

    /**
     * Handles the SAVED, CANCELLED and ERROR actions registered under AudioCacheUpdater names,
     * which follow downloads FileDownloaderReceiver routed to another saved map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vallanor.songforbabysleep.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY holds the download URI, which FileDownloaderReceiver put on the updater
                // intent.
                String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.vallanor.songforbabysleep.extra.PATH");

                // Execute post-download actions
                boolean autoplay = intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent
                            .getParcelableExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // Fires the caller's autoplay action; CanceledException is thrown if
                            // its creator has cancelled it, and it is ignored.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // If it was associated with a pending download request
                if (isPending(key)) {
                    // Remove from the pending downloads cache
                    if (pendingDownloads != null) {
                        // An emptied set goes back to null, the state isPending and addPending
                        // expect for nothing pending.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Send broadcast
                    broadcastDownloaded(key, path);
                    // Reduce number of active downloads
                    activeDownloads--;
                    // If there are no active downloads left, switch out of
                    // foreground mode.
                    if (activeDownloads <= 0) {
                        // The clamp stops extra finish events from pushing the counter below 0.
                        // The map is saved before leaving the foreground, and stopForeground(true)
                        // also removes the notification.
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A result not tied to a pending request is still announced but leaves the
                    // counter alone.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.vallanor.songforbabysleep.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error only release the pending slot and the foreground state;
                // unlike SAVED, they send no broadcast.
                String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // If it was associated with a pending download request
                if (isPending(key)) {
                    // Remove from the pending downloads cache
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Reduce number of active downloads
                    activeDownloads--;
                    // If there are no active downloads left, switch out of
                    // foreground mode.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.vallanor.songforbabysleep.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // If it was associated with a pending download request
                if (isPending(key)) {
                    // Remove from the pending downloads cache
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Reduce number of active downloads
                    activeDownloads--;
                    // If there are no active downloads left, switch out of
                    // foreground mode.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String requestFilename = intent.getStringExtra("com.vallanor.songforbabysleep.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested under "a" finishes after a switch to "b".
            // requestFilename "a" is not "b", so the event only changes the live map if that map
            // still marks the URI as downloading.
            boolean isForCurrent = requestFilename != null && requestFilename.equals(currentFilename);

            // Set status to downloading
            if ("com.vallanor.songforbabysleep.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || (!isForCurrent && !cache.isDownloading(uri))) {
                    return;
                }
                String filePath = intent.getStringExtra("com.vallanor.songforbabysleep.extra.TO_PATH");
                cache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                // Marks the URI pending without touching activeDownloads, which only
                // startNotification raises.
                addPending(uri);

                // Re-broadcast to notify listeners of the status change.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.vallanor.songforbabysleep.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.vallanor.songforbabysleep.extra.TO_PATH", filePath);
                broadcaster.sendBroadcast(downloadingIntent);

                return;
            }

            // Save downloaded file
            if ("com.vallanor.songforbabysleep.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // The live map is updated if the download is for it or it still shows the URI
                // downloading; the entry is pinned and marked DOWNLOADED.
                if (isForCurrent || cache.isDownloading(uri)) {
                    String path = intent.getStringExtra("com.vallanor.songforbabysleep.extra.TO_PATH");

                    cache.setItemPinned(uri, true);
                    cache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);

                    // Execute post-download actions
                    boolean autoplay = intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Whether this download counts toward the active downloads
                    boolean fromPending = isForCurrent || isPending(uri);

                    // Remove from the pending downloads cache
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Send broadcast
                    broadcastDownloaded(uri, path);

                    // Reduce number of active downloads
                    if (fromPending) {
                        activeDownloads--;
                        // If there are no active downloads left, switch out of
                        // foreground mode.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If it was queued as a background download,
                // fire service to update the cache file
                if (!isForCurrent) {
                    // Runs for downloads requested under another map, even when the live map was
                    // also updated above. It needs both a request name and a path, and hands the
                    // result to AudioCacheUpdater.
                    String path = intent.getStringExtra("com.vallanor.songforbabysleep.extra.TO_PATH");
                    if (requestFilename != null && !requestFilename.isEmpty()
                            && path != null && !path.isEmpty()) {

                        Intent updaterIntent = new Intent(
                                "com.vallanor.songforbabysleep.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        // All of the downloader's extras are copied first, then the three extras
                        // below are set, so their explicit values win over any copied ones.
                        updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra("com.vallanor.songforbabysleep.extra.AUDIO_CACHE_FILENAME", requestFilename);
                        updaterIntent.putExtra("com.vallanor.songforbabysleep.extra.KEY", uri);
                        updaterIntent.putExtra("com.vallanor.songforbabysleep.extra.PATH", path);

                        // Started with the service as context, as a foreground service on API 26
                        // and above.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            // Update download progress
            if ("com.vallanor.songforbabysleep.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || (!isForCurrent && !cache.isDownloading(uri))) {
                    return;
                }

                // Missing extras default to 0 bytes.
                long bytesDownloaded = intent.getLongExtra("com.vallanor.songforbabysleep.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.vallanor.songforbabysleep.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.vallanor.songforbabysleep.extra.TO_PATH");

                // Only display filename in notification
                if (path != null) {
                    // Shows only the base name: "/data/x.mp3" becomes "x.mp3". A backslash is
                    // tried only when there is no '/', and a null path becomes "".
                    int index = path.lastIndexOf('/');
                    if (index < 0) {
                        index = path.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        path = path.substring(index + 1);
                    }
                } else {
                    path = "";
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                        .build();

                // Reusing the startForeground id updates the foreground notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // File cancelled
            if ("com.vallanor.songforbabysleep.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || (!isForCurrent && !cache.isDownloading(uri))) {
                    return;
                }

                // The status is set before the bookkeeping, so listeners see CANCELLED even when
                // no counter changes.
                cache.setItemStatus(uri, CacheItem.CacheItemStatus.CANCELLED);

                // If the download belongs to the current cache or is pending,
                // decrement the active download count on receipt of cancel status
                if (isForCurrent || isPending(uri)) {

                    // Remove from the pending downloads cache
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Reduce number of active downloads
                    activeDownloads--;
                    // If there are no active downloads left, switch out of
                    // foreground mode.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // File download error
            if ("com.vallanor.songforbabysleep.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || (!isForCurrent && !cache.isDownloading(uri))) {
                    return;
                }

                // ERROR is set before any broadcast. The downloader's message is passed on with
                // the URI when present; otherwise the generic error with an empty FILE is sent.
                cache.setItemStatus(uri, CacheItem.CacheItemStatus.ERROR);

                String error = intent.getStringExtra("com.vallanor.songforbabysleep.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.vallanor.songforbabysleep.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.vallanor.songforbabysleep.extra.FILE", uri);
                    broadcaster.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // If the download belongs to the current cache or is pending,
                // decrement the active download count on receipt of error status
                if (isForCurrent || isPending(uri)) {

                    // Remove from the pending downloads cache
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Reduce number of active downloads
                    activeDownloads--;
                    // If there are no active downloads left, switch out of
                    // foreground mode.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Works in two modes chosen by MERGE_AND_DELETE: merging another saved map into the live one
     * and retiring it, or adopting a freshly loaded map for the current name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //
            // Load completed successfully
            //
            if ("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
                if (key == null || key.length() <= 0)
                    return;

                // Merge results are never matched against loadingFilename, so this branch leaves
                // it unchanged.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.vallanor.songforbabysleep.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;

                    // Only merge caches other than the current one
                    boolean isForCurrent = key.equals(currentFilename);
                    // A merge of currentFilename into itself is skipped; for it the merge branch
                    // does nothing and sends no broadcast.
                    if (key != null && key.length() > 0 && !isForCurrent) {
                        // loadedCache is the map just loaded for key, and cache is the live one.
                        // After the merge, the loaded map becomes live under currentFilename, and
                        // key's saved file, registry entry and lookup are retired.
                        AudioCacheMap loadedCache = AudioCacheService.getCache(key);
                        if (loadedCache != null) {
                            loadedCache.deleteCallback = deleteCallback;
                            loadedCache.statusCallback = statusCallback;

                            // Merge the current cache into the loaded one
                            if (loadedCache != cache && cache != null) {
                                loadedCache.mergeFrom(cache);
                            }

                            // Register the merged cache as the live cache
                            // under the current filename.
                            cache = loadedCache;
                            // Replaces the registry entry for currentFilename, so later saves
                            // under that name write the merged map.
                            registerCache(currentFilename, cache);

                            // Delete actual cache file
                            final File saveFile = getFileStreamPath(key);
                            final String saveFilePath = saveFile.getAbsolutePath();
                            if (saveFile.exists()) {
                                FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // Don't do anything
                                    }
                                });
                                deleteFileTask.execute(saveFilePath);
                            }

                            // Mark the file as not found
                            markNotFound(AudioCacheService.this, key);

                            // Unregister the merged cache's key
                            if (key != null && key.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(key);
                            }

                            merged = true;
                        }
                    }

                    // If this was a successful merge, notify caller
                    if (merged) {
                        // The cache mapping was _assumed_ to have changed
                        lastChangeTime = System.currentTimeMillis();

                        // Load completed successfully
                        broadcastLoaded(key);
                    }
                } else {
                    // Only load if cache key is still current (the request may
                    // have been superceded)
                    if (key.equals(currentFilename)) {
                        // delete true makes switchCache call mergeFrom on the registered map with
                        // the placeholder it replaces, when the two differ.
                        switchCache(key, true);
                        if (key.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // The cache mapping was _assumed_ to have changed
                        lastChangeTime = System.currentTimeMillis();

                        // Load completed successfully
                        broadcastLoaded(key);

                        // Load request has been responded to
                        loadingFilename = "";
                    }
                }
            } else if ("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
                // Only the load this service is tracking is answered.
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);

                    // Load request has been responded to
                    loadingFilename = "";
                }
            } else if ("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");

                // In merge mode a missing file only records the name as not found; a plain load
                // instead reports the generic error.
                boolean merge = intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFilename)) {
                    broadcastError();

                    // Load request has been responded to
                    loadingFilename = "";
                }
            } else if ("com.vallanor.songforbabysleep.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");

                // Errors during a merge are dropped with no broadcast.
                boolean merge = intent.getBooleanExtra("com.vallanor.songforbabysleep.extra.MERGE_AND_DELETE", false);
                if (!merge && key != null && key.equals(loadingFilename)) {
                    broadcastError();

                    // Load request has been responded to
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each of SAVED, CANCELLED and ERROR is honoured only for the name in savingFilename. Each
     * clears it and then starts any queued load, so a queued load runs only after the earlier save
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update saved time, broadcast successful save, and
            // if there is a pending filename, load it
            if ("com.vallanor.songforbabysleep.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // Taken on completion, so hasChanged turns false from this moment.
                    lastSaveTime = System.currentTimeMillis();

                    // Save completed successfully
                    broadcastSaved(savedFilename);
                    savingFilename = "";

                    // If a request to load a cache file was in progress when
                    // this save was spawned, go ahead and execute
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.vallanor.songforbabysleep.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastCancelled(savedFilename);
                    savingFilename = "";

                    // If a request to load a cache file was in progress when
                    // this save was spawned, go ahead and execute
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.vallanor.songforbabysleep.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.vallanor.songforbabysleep.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // If a request to load a cache file was in progress when
                    // this save was spawned, go ahead and execute
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

        private void broadcastSaved(String filename) {
            Intent intent = new Intent();

            // Announces the saved name in FILENAME, using the same extra as LOADED and CANCELLED.
            intent.setAction("com.vallanor.songforbabysleep.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.vallanor.songforbabysleep.extra.FILENAME", filename);

            broadcaster.sendBroadcast(intent);
        }
    }
}
