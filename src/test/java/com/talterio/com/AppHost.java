/*
 * Stands in for the host in Robolectric. Each AppHost clears the app's statics, counts the
 * AsyncTasks it runs on the real pool, and records every matching local result broadcast in
 * results. start makes one service controller per component and sends each intent as a new start
 * command. runUntil then keeps starting the services that the app itself started, and drains
 * IntentService loopers and the main looper, until a pass finds nothing pending, a condition
 * holds, or the deadline passes. Results therefore appear only after a start has been followed by
 * runUntil, runAll or runUntilResult.
 */
package com.talterio.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as adb and Android do it on a device, and no more. The tests use it too.
 *
 * mvn test -Dtest=AppHost -Dintents=FILE runs the lines of FILE in order, in one app process with
 * external storage mounted:
 *   push LOCAL NAME        copies a local file into the app's private files, as adb push would
 *   SERVICE ACTION [-e KEY VALUE] [--ez KEY true|false] [--ei KEY INT] [--el KEY LONG]
 *                          starts that service, as am startservice would; an --ei value may be
 *                          {@code @android:array/NAME}
 * After each line it starts each service that the app starts and runs the loopers until nothing is
 * pending. It prints each result broadcast, and at the end the files that the app holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Last parts of the audio cache result actions; the constructor prefixes them into the
     * receiver's filter, so an action missing here never reaches results.
     */
    static final String[] RESULT_ACTIONS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "SAVED", "LOADED", "CANCELLED", "ERROR"};
    /**
     * ERROR is in both arrays, so result("ERROR") returns whichever service's error came first.
     */
    static final String[] PLAYLIST_RESULTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> results = new ArrayList<>();
    /**
     * Keyed by component so that repeated intents for one service reach the same instance, as on a
     * device.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before the task is handed to the pool, so runUntil never sees zero while a task
     * is queued but not yet started.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    private int startId;

    public AppHost() {
        // Each run is a new app process: the statics of the last one are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        PlaylistManager.setCurrentPlaylist(null);
        // AsyncTasks run on the usual pool, counted so that runUntil knows when they are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // Makes StorageState.isWritable return true, since it compares this state with
        // MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String result : RESULT_ACTIONS) {
            filter.addAction("com.example.app.AudioCache.broadcast." + result);
        }
        for (String result : PLAYLIST_RESULTS) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + result);
        }
        // An intent matches only if all of its categories are in the filter, so broadcasts that
        // carry CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the service that the intent names, creating it on its first start.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws Exception {
        // The intent must name a component; the component's class name is also what gets loaded on
        // the first start.
        ServiceController<? extends Service> controller = services.get(intent.getComponent());
        if (controller == null) {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // create runs onCreate once; later intents for the same component reuse this
            // controller.
            controller = Robolectric.buildService(type, intent).create();
            services.put(intent.getComponent(), controller);
        }
        // Flags are 0 and each command gets the next id, starting at 1.
        controller.withIntent(intent).startCommand(0, ++startId);
        // The cast is unchecked, so a caller expecting the wrong type fails at its own assignment.
        return (T) controller.get();
    }

    /**
     * Starts what the app starts and runs its loopers and tasks until nothing is pending, or until
     * the condition holds, for ten seconds at most.
     */
    void runUntil(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // Starts as true so that the loop runs at least one pass unless the condition already
        // holds.
        boolean busy = true;
        while (!condition.getAsBoolean() && busy && System.currentTimeMillis() < deadline) {
            busy = false;
            Intent started;
            // Pops each intent the app passed to startService; services started here may start
            // more, which the next pass catches.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
                busy = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    // A looper that has quit has a dead thread and is skipped.
                    if (looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
            }
            // Tasks still on the pool count as pending, so the loop waits for the results they
            // post.
            busy |= runningTasks.get() > 0;
            // Checked before idling: work already posted to the main looper counts as pending, and
            // the next pass sees whether it started anything more.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Gives pool threads time to run instead of spinning.
            Thread.sleep(5);
        }
    }

    void runAll() throws Exception {
        // The condition never holds, so this returns only on an idle pass or at the ten-second
        // deadline.
        runUntil(() -> false);
    }

    /**
     * The first result broadcast with that action's last part, or null.
     */
    Intent result(String name) {
        // Scans in arrival order; matching "." + name keeps "LOADED" from matching
        // ".PLAYLIST_LOADED", whose last part ends in "_LOADED".
        for (Intent intent : results) {
            if (intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        return null;
    }

    Intent runUntilResult(String name) throws Exception {
        // Returns null if the loop went idle or timed out without that result.
        runUntil(() -> result(name) != null);
        return result(name);
    }

    Intent intent(String service, String action) {
        // The action may be null, as in the merge test.
        return new Intent(action).setClassName(app, "com.talterio.com." + service);
    }

    @Test
    public void runIntents() throws Exception {
        // Without the property the test passes at once, so ordinary test runs skip it.
        String file = System.getProperty("intents");
        if (file == null) {
            return;
        }
        int printed = 0;
        for (String line : Files.readAllLines(new File(file).toPath())) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits to a single empty word and is skipped, like a # comment.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("push")) {
                // Files.copy without options throws if the target name already exists.
                Files.copy(new File(words[1]).toPath(), app.getFileStreamPath(words[2]).toPath());
            } else {
                Intent intent = intent(words[0], words[1]);
                // Options are read as triples; for words "S A -e k v --ez b true", i takes 2 and
                // 5, and a trailing option without a value is ignored.
                for (int i = 2; i + 2 < words.length; i += 3) {
                    String key = words[i + 1];
                    String value = words[i + 2];
                    switch (words[i]) {
                        case "-e":
                            intent.putExtra(key, value);
                            break;
                        case "--ez":
                            intent.putExtra(key, Boolean.parseBoolean(value));
                            break;
                        case "--ei":
                            // substring(15) drops the 15-character "@android:array/" prefix; an
                            // unknown name gives identifier 0.
                            intent.putExtra(key, value.startsWith("@android:array/")
                                    ? app.getResources().getIdentifier(value.substring(15), "array", "android")
                                    : Integer.parseInt(value));
                            break;
                        case "--el":
                            intent.putExtra(key, Long.parseLong(value));
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown option " + words[i]);
                    }
                }
                start(intent);
            }
            runAll();
            // printed carries across lines, so each broadcast is printed once, after the line that
            // caused it.
            for (; printed < results.size(); printed++) {
                Intent result = results.get(printed);
                Bundle extras = result.getExtras();
                StringBuilder text = new StringBuilder(result.getAction());
                // Sorting the keys keeps the output in the same order from run to run.
                for (String key : new TreeSet<>(extras.keySet())) {
                    text.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(text);
            }
        }
        System.out.println("Files:");
        printFiles(app.getFilesDir());
        printFiles(Environment.getExternalStorageDirectory());
    }

    private static void printFiles(File dir) {
        // listFiles returns null for a missing directory, which is then skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    printFiles(file);
                } else {
                    System.out.println(file.getAbsolutePath() + " " + file.length());
                }
            }
        }
    }
}
