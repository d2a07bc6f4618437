/*
 * A test host that stands in for the Android system. create builds AudioCacheService through a
 * ServiceController, deliver hands it a start command, and settle runs everything that follows.
 * Every broadcast from the five senders lands in broadcasts, which the tests read. create must run
 * before deliver or settle, since both use controller.
 */
package com.vallanor.songforbabysleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The host's part under Robolectric, which runs no started service by itself. start() creates
 * AudioCacheService and hands it each intent that -Dintents names, as `am startservice` would
 * (intents split by ";", each "-a ACTION" with "--es KEY TEXT" and "--ez KEY true|false"; a name
 * without a dot is an AudioCache action or an extra of this app). Meanwhile it runs every service
 * that gets started, lets the main looper deliver the local broadcasts until all is quiet, and
 * prints each local broadcast with its extras. The tests drive the service through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Each row names a sender followed by its events. filter turns a row into actions such as
     * "com.vallanor.songforbabysleep.FileDownloader.broadcast.PROGRESS".
     */
    private static final String[][] BROADCASTS = {
            {"AudioCache", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                    "SAVED", "LOADED", "CANCELLED", "ERROR"},
            {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
            {"AudioCacheSaver", "SAVED", "CANCELLED", "ERROR"},
            {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
            {"AudioCacheUpdater", "SAVED", "CANCELLED", "ERROR"}};

    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private boolean print;
    /**
     * Counts up so that every start command gets a new id, as the system would give.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                System.out.println(describe(intent));
            }
        }
    };

    @Test
    public void start() throws Exception {
        print = true;
        create();
        // Without the property the only intent is "-a START". For example, -Dintents="-a DOWNLOAD
        // --es FROM_URI <uri>; -a SAVE_CACHE --es FILENAME saved" delivers two intents.
        for (String intent : System.getProperty("intents", "-a START").split(";")) {
            deliver(parse(intent.trim().split("\\s+")));
        }
    }

    // Creates AudioCacheService, destroying the one made before
    AudioCacheService create() {
        // The recorder is registered only on the first create, so a later create does not record
        // each broadcast twice.
        if (controller == null) {
            for (String[] sender : BROADCASTS) {
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter(sender));
            }
        } else {
            controller.destroy();
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    // Matches the broadcasts of sender[0] named after it, as the service's receivers do
    static IntentFilter filter(String... sender) {
        IntentFilter filter = new IntentFilter();
        for (int i = 1; i < sender.length; i++) {
            filter.addAction("com.vallanor.songforbabysleep." + sender[0] + ".broadcast." + sender[i]);
        }
        // CATEGORY_DEFAULT matches the category that every sender adds to its answers.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    void stop() throws Exception {
        controller.destroy();
        settle();
        // The recorder is unregistered last, so broadcasts sent while the service is being
        // destroyed are still recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
    }

    void deliver(Intent intent) throws Exception {
        controller.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    // Runs the services started meanwhile and delivers the local broadcasts until all is quiet
    void settle() throws Exception {
        int seen = -1;
        long quietSince = 0;
        // Polls every 10 ms for up to 60 seconds.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // LocalBroadcastManager delivers through the main looper, so idling the looper runs
            // the pending receivers.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // Each started service is created from the class in its intent's component and
                // given one start command with id 1.
                running.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
            }
            // destroy() returns the controller, never null, so the test amounts to isStoppedBySelf
            // alone. Calling destroy inside it runs onDestroy as the service leaves the list. An
            // IntentService stops itself after its last intent.
            running.removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            long now = System.currentTimeMillis();
            // Quiet means no running service and no new broadcast for more than 200 ms; any
            // activity restarts that count.
            if (!running.isEmpty() || broadcasts.size() != seen) {
                seen = broadcasts.size();
                quietSince = now;
            } else if (now - quietSince > 200) {
                return;
            }
        }
        throw new AssertionError("still busy after a minute");
    }

    static Intent parse(String... args) {
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-a")) {
                // Example: "-a DOWNLOAD --es FROM_URI x" gives the action
                // "com.vallanor.songforbabysleep.AudioCache.action.DOWNLOAD" and the extra
                // "com.vallanor.songforbabysleep.extra.FROM_URI" set to "x". An option with no
                // value after it throws ArrayIndexOutOfBoundsException.
                intent.setAction(name("AudioCache.action.", args[++i]));
            } else if (args[i].equals("--es")) {
                intent.putExtra(name("extra.", args[++i]), args[++i]);
            } else if (args[i].equals("--ez")) {
                intent.putExtra(name("extra.", args[++i]), Boolean.parseBoolean(args[++i]));
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        return intent;
    }

    private static String name(String kind, String name) {
        // A name that contains a dot is taken as already complete.
        return name.contains(".") ? name : "com.vallanor.songforbabysleep." + kind + name;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction().replace("com.vallanor.songforbabysleep.", ""));
        Bundle extras = intent.getExtras();
        // Keys are sorted so the printed lines are the same from run to run, e.g.
        // "FileDownloader.broadcast.PROGRESS ... PROGRESS_BYTES=12 TOTAL_BYTES=12".
        for (String key : (extras != null) ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
            text.append(' ').append(key.replace("com.vallanor.songforbabysleep.extra.", ""))
                    .append('=').append(extras.get(key));
        }
        return text.toString();
    }
}
