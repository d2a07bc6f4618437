/*
 * Robolectric tests that drive AudioCacheService end to end against a local HTTP server, through
 * the Start host. Start runs every helper service that gets started and delivers local broadcasts
 * until all is quiet. Each test creates the service in setUp and then checks the last recorded
 * broadcast of a kind, the service's map and files on disk. Maps are registered by name through
 * the static AudioCacheService.registerCache, so tests that reload clear the registration with
 * registerCache(name, null) to force a read from the file.
 */
package com.vallanor.songforbabysleep;

import static com.vallanor.songforbabysleep.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.vallanor.songforbabysleep.CacheItem.CacheItemStatus.ERROR;
import static com.vallanor.songforbabysleep.CacheItem.CacheItemStatus.QUEUED;
import static com.vallanor.songforbabysleep.CacheItem.CacheItemStatus.READY;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * One host per test instance. Its recorded broadcasts pile up over the whole test, which is
     * why the checks pick the last match.
     */
    private final Start host = new Start();
    private final Context app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;
    private HttpServer server;
    private String songs;

    @Before
    public void setUp() throws Exception {
        // The one song is only served to an Accept of audio/*; pages end in .html
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every response body is the request path in UTF-8, so the song's body is "/lullaby.mp3",
        // 12 bytes. The download test checks this as both the file content and the progress
        // maximum.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean song = path.equals("/lullaby.mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = path.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The status is 200 for the song with the right Accept or for any .html page, and 404
            // otherwise. unknown.mp3 therefore gets a 404 with an audio type.
            exchange.sendResponseHeaders(song || path.endsWith(".html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 asked the system for a free port. songs is the base URI that every test appends a
        // file name to.
        songs = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = host.create();
    }

    @After
    public void tearDown() throws Exception {
        // host.stop destroys the service and settles, so any work it started finishes before the
        // server goes away.
        host.stop();
        server.stop(0);
    }

    /**
     * Scans every recorded broadcast and keeps the latest match, or returns null when none
     * matches.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals("com.vallanor.songforbabysleep." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.vallanor.songforbabysleep.extra." + name);
    }

    /**
     * Builds the intent from am-style arguments and returns only after all the work it causes is
     * done.
     */
    private void deliver(String... args) throws Exception {
        host.deliver(Start.parse(args));
    }

    // A folder with a file in it, which File.delete can't remove
    private static File undeletable() throws Exception {
        File folder = Files.createTempDirectory("song").toFile();
        // The file inside makes the folder non-empty, so File.delete returns false and the
        // service's error path runs.
        new File(folder, "inside").createNewFile();
        return folder;
    }

    @Test
    public void bindingHandsBackTheServiceAndTheChannelIsMade() {
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void statusChangesReachTheBroadcastAndTheListener() throws Exception {
        List<String> heard = new ArrayList<>();
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        service.setItemStatus("song", QUEUED);
        // The repeated QUEUED is not a change, so the listener is called once and heard holds one
        // entry.
        service.setItemStatus("song", QUEUED);
        host.settle();

        assertEquals(List.of("song QUEUED"), heard);
        Intent change = last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", extra(change, "STATUS"));
        assertEquals("song", extra(change, "FILE"));
    }

    @Test
    public void clientCallsReadAndChangeItems() {
        service.setItemSizeAndStatus("song", 42, QUEUED);
        assertTrue(service.isDownloading("song"));
        assertEquals(42, service.getItem("song").size);

        service.cache.setFilePath("song", service.getCacheDirectory() + "/a-song.mp3");
        // A path without a pin is not cached; pinning in the next steps makes isCached true.
        assertFalse(service.isCached("song"));
        service.setItemPinned("song", true);
        assertTrue(service.isCached("song"));
        assertEquals("a-song.mp3", service.getFileName("song"));
        // An unknown key reads as the default empty item, whose status is READY.
        assertEquals(READY, service.getItem("unknown").status);
    }

    @Test
    public void mergeKeepsTheOtherMapsEntries() {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemSize("both", 2);
        service.setItemSize("both", 1);
        service.setItemSize("mine", 1);

        // other holds "both" with size 2, which replaces the service's size 1; "mine" is
        // untouched.
        service.cache.mergeFrom(other);
        assertEquals(2, service.getItem("both").size);
        assertEquals(1, service.getItem("mine").size);
    }

    @Test
    public void theSizeBoundDeletesOnlyUnpinnedFiles() throws Exception {
        // A bound of one makes every new key evict the previous one. Reusing the service's
        // deleteCallback keeps the DELETED and ERROR broadcasts.
        service.cache = new AudioCacheMap(1, service.cache.deleteCallback);
        File pinned = File.createTempFile("pinned", ".mp3");
        File song = File.createTempFile("song", ".mp3");
        File folder = undeletable();
        // Trace: adding "song" evicts "pinned", which is pinned and keeps its file. Adding
        // "folder" evicts "song", whose file is deleted. Adding "last" evicts "folder", whose
        // delete fails. "last" has no path, so no file is ever deleted for it.
        service.cache.setFilePath("pinned", pinned.getPath());
        service.setItemPinned("pinned", true);
        service.cache.setFilePath("song", song.getPath());
        service.cache.setFilePath("folder", folder.getPath());
        service.cache.setFilePath("last", "");
        // Deletions are reported through broadcasts, so the main looper must run before they are
        // checked.
        host.settle();

        assertTrue(pinned.exists());
        assertFalse(song.exists());
        assertEquals(song.getPath(), extra(last("AudioCache.broadcast.DELETED"), "TO_PATH"));
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                extra(last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE"));
    }

    @Test
    public void downloadFetchesPinsNotifiesAndAutoplays() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // The receiver runs on each PROGRESS broadcast and captures the notification as it is at
        // that moment, since later updates replace it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, Start.filter("FileDownloader", "PROGRESS"));

        String uri = songs + "lullaby.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY carries a PendingIntent that the service fires after the download; it shows up
        // below as the first broadcast intent, "play".
        host.deliver(Start.parse("-a", "DOWNLOAD", "--es", "FROM_URI", uri, "--ez", "AUTOPLAY", "true")
                .putExtra("com.vallanor.songforbabysleep.extra.AUTOPLAY_INTENT", play));

        String path = extra(last("AudioCache.broadcast.DOWNLOADED"), "TO_PATH");
        assertEquals("/lullaby.mp3", new String(Files.readAllBytes(new File(path).toPath()), UTF_8));
        assertTrue(service.isCached(uri));
        assertEquals(DOWNLOADED, service.getItem(uri).status);
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(new File(path).getName(), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // 12 is the body length of "/lullaby.mp3", sent as the Content-Length and used as the
        // progress maximum.
        assertEquals(12, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A second request for a cached URI is answered ALREADY_IN_CACHE with the same path, and
        // the service leaves the foreground.
        deliver("-a", "DOWNLOAD", "--es", "FROM_URI", uri);
        assertEquals(path, extra(last("AudioCache.broadcast.ALREADY_IN_CACHE"), "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedOrRefusedDownloadsLeaveNoSong() throws Exception {
        // unknown.mp3 gets a 404, and the message from FileDownloader carries the code.
        deliver("-a", "DOWNLOAD", "--es", "FROM_URI", songs + "unknown.mp3");
        assertEquals(ERROR, service.getItem(songs + "unknown.mp3").status);
        assertTrue(extra(last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE").contains("404"));

        // page.html is served as text/html and is refused, and nothing is left at the item's path.
        deliver("-a", "DOWNLOAD", "--es", "FROM_URI", songs + "page.html");
        assertEquals(ERROR, service.getItem(songs + "page.html").status);
        assertFalse(new File(service.getFilePath(songs + "page.html")).exists());

        // Without OVERWRITE the downloader leaves an existing file alone
        File existing = File.createTempFile("existing", ".mp3");
        // Started directly, not through AudioCacheService, so only the downloader's own check
        // runs.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra("com.vallanor.songforbabysleep.extra.FROM_URI", songs + "lullaby.mp3")
                .putExtra("com.vallanor.songforbabysleep.extra.TO_PATH", existing.getPath()));
        host.settle();
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        // The empty temp file still has length 0, so nothing was written to it.
        assertEquals(0, existing.length());

        // With no active network, NetworkStatus.isOnline is false, so no download starts and the
        // status stays READY.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        deliver("-a", "DOWNLOAD", "--es", "FROM_URI", songs + "lullaby.mp3");
        assertEquals(READY, service.getItem(songs + "lullaby.mp3").status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheSongOrReportsWhyNot() throws Exception {
        String uri = songs + "lullaby.mp3";
        // The download runs to the end inside deliver before DELETE is sent, so a real file exists
        // at path.
        deliver("-a", "DOWNLOAD", "--es", "FROM_URI", uri);
        String path = service.getFilePath(uri);
        deliver("-a", "DELETE", "--es", "FROM_URI", uri);

        assertFalse(new File(path).exists());
        // Deleting unpins the item and resets its status, so isCached is false afterwards.
        assertFalse(service.getItem(uri).pinned);
        assertEquals(READY, service.getItem(uri).status);
        assertEquals(uri, extra(last("AudioCache.broadcast.DELETED"), "FROM_URI"));

        File folder = undeletable();
        // The item is pinned so that DELETE targets it. The folder cannot be deleted, which
        // becomes an ERROR with the localized message.
        service.cache.setFilePath("stuck", folder.getPath());
        service.setItemPinned("stuck", true);
        deliver("-a", "DELETE", "--es", "FROM_URI", "stuck");
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                extra(last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE"));
    }

    @Test
    public void aSavedMapIsLoadedBackBySwitching() throws Exception {
        service.setItemSize("song", 42);
        // With ONLY_IF_CHANGED the test expects no file to be written here, even though
        // setItemSize ran just before.
        deliver("-a", "SAVE_CACHE", "--es", "FILENAME", "unchanged", "--ez", "ONLY_IF_CHANGED", "true");
        assertFalse(service.getFileStreamPath("unchanged").exists());
        deliver("-a", "SAVE_CACHE", "--es", "FILENAME", "saved");
        assertEquals("saved", extra(last("AudioCache.broadcast.SAVED"), "FILENAME"));

        // As in a new process, only the file is left
        AudioCacheService.registerCache("saved", null);
        // The fresh service has nothing registered under "saved", so switching to it must read the
        // file through AudioCacheLoader.
        service = host.create();
        service.switchCache("saved", false);
        host.settle();
        assertEquals(42, service.getItem("song").size);
        assertEquals("saved", extra(last("AudioCache.broadcast.LOADED"), "FILENAME"));

        // A file that was never written gives ERROR, with an empty FILE extra.
        deliver("-a", "LOAD_CACHE", "--es", "FILENAME", "missing");
        assertEquals("", extra(last("AudioCache.broadcast.ERROR"), "FILE"));
    }

    @Test
    public void anOlderMapFileIsMergedAndDeleted() throws Exception {
        service.setItemSize("old song", 1);
        deliver("-a", "SAVE_CACHE", "--es", "FILENAME", "older");
        // The new service starts with its own map, which holds only "new song" after the next
        // line.
        service = host.create();
        service.setItemSize("new song", 2);

        // MERGE_AND_DELETE adds the loaded entries to the live map and removes the file. The name
        // is then marked not found, so a second merge request gets FILE_NOT_FOUND.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.vallanor.songforbabysleep.extra.FILENAME", "older")
                .putExtra("com.vallanor.songforbabysleep.extra.MERGE_AND_DELETE", true));
        host.settle();
        assertEquals(1, service.getItem("old song").size);
        assertEquals(2, service.getItem("new song").size);
        assertFalse(service.getFileStreamPath("older").exists());
        assertTrue(AudioCacheService.isNotFound(service, "older"));
        assertEquals("older", extra(last("AudioCache.broadcast.LOADED"), "FILENAME"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInTheOldMap() throws Exception {
        String uri = songs + "lullaby.mp3";
        service.switchCache("first", false);
        host.settle();
        // download only queues the work, which runs during the next settle, after the switch to
        // "second".
        service.download(uri);
        service.switchCache("second", false);
        host.settle();
        // The download finished after the switch, so AudioCacheUpdater wrote its result into the
        // "first" file instead of the live map.
        assertEquals(uri, extra(last("AudioCache.broadcast.DOWNLOADED"), "FROM_URI"));
        assertFalse(service.isCached(uri));
        assertTrue(service.getFileStreamPath("second").exists());

        // Dropping the registration forces the switch back to read "first" from its file, where
        // the pinned DOWNLOADED entry was written.
        AudioCacheService.registerCache("first", null);
        service.switchCache("first", false);
        host.settle();
        assertTrue(service.isCached(uri));
        assertEquals(DOWNLOADED, service.getItem(uri).status);
    }
}
