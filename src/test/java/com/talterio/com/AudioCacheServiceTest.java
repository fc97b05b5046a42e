/*
 * Drives AudioCacheService through AppHost. Before each test the service is started with START;
 * tests then call its methods directly or send it action intents and wait for the matching result
 * broadcast. They cover item tracking through the bound provider, deleting, dropping the least
 * recently used item, saving with and without ONLY_IF_CHANGED, loading and switching cache files,
 * and merging two maps.
 */
package com.talterio.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.example.app.extra.";
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh AppHost with its
     * statics reset.
     */
    private final AppHost host = new AppHost();
    private AudioCacheService service;

    @Before
    public void startService() throws Exception {
        service = host.start(host.intent("AudioCacheService", "com.example.app.AudioCache.action.START"));
    }

    private Intent action(String name) {
        return host.intent("AudioCacheService", "com.example.app.AudioCache.action." + name);
    }

    private File cachedFile(String key) throws Exception {
        // Builds a real 3-byte file at the path the map chooses, then records the path and sets
        // the flag so that hasCacheItem is true for the key.
        File file = new File(service.cacheMap.createFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.cacheMap.setFilePath(key, file.getPath());
        service.setItemFlag(key, true);
        return file;
    }

    private void writeFile(String name, String content) throws Exception {
        Files.write(host.app.getFileStreamPath(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItems() {
        // onBind hands back a ServiceBinder, whose service is used here as the provider.
        AudioCacheProvider provider = ((ServiceBinder<AudioCacheProvider>) service.onBind(new Intent())).getService();
        String key = "http://127.0.0.1/a.mp3";
        // Setting progress makes the item tracked, but hasCacheItem stays false until its flag is
        // set below.
        provider.setItemProgressAndState(key, 40, CacheItem.Status.DOWNLOADING);
        assertTrue(provider.isCacheItemTracked(key));
        assertFalse(provider.hasCacheItem(key));
        assertEquals(40, provider.getCacheItem(key).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, provider.getCacheItem(key).status);
        provider.setItemFlag(key, true);
        assertTrue(provider.hasCacheItem(key));

        String unknown = "http://127.0.0.1/unknown.mp3";
        assertFalse(provider.isCacheItemTracked(unknown));
        // An untracked key still yields an item, with status READY and empty paths, rather than
        // null.
        assertEquals(CacheItem.Status.READY, provider.getCacheItem(unknown).status);
        assertEquals("", provider.getCachedFilePath(unknown));
        assertEquals("", provider.getItemTempPath(unknown));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = "http://127.0.0.1/b.mp3";
        File file = cachedFile(key);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", key));
        Intent deleted = host.runUntilResult("DELETED");
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        // TO_PATH carries the path of the file that was deleted.
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasCacheItem(key));

        // A delete that ends after the service is destroyed still updates the map it started on.
        String other = "http://127.0.0.1/b2.mp3";
        File otherFile = cachedFile(other);
        // The map is captured before onDestroy so the test can check it after the delete finishes.
        AudioCacheMap map = service.cacheMap;
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", other));
        // onDestroy runs before runAll, so the delete is still pending when the service is
        // destroyed.
        service.onDestroy();
        host.runAll();
        assertFalse(otherFile.exists());
        assertFalse(map.isCached(other));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemIsDropped() throws Exception {
        File first = cachedFile("k0");
        File second = cachedFile("k1");
        // Reading k0 makes k1 the least recently used of the two.
        service.getCacheItem("k0");
        // With default size D, keys k0..kD make D + 1 items, one over capacity, so exactly one
        // item is dropped.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemFlag("k" + i, true);
        }
        Intent deleted = host.runUntilResult("DELETED");
        assertEquals("k1", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(second.exists());
        assertFalse(service.isCacheItemTracked("k1"));
        assertTrue(first.exists());
        assertTrue(service.hasCacheItem("k0"));
    }

    @Test
    public void saveCacheWritesTheFileAndOnlyIfChangedWaitsForAChange() throws Exception {
        service.setItemState("http://127.0.0.1/c.mp3", CacheItem.Status.READY);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved1"));
        assertEquals("saved1", host.runUntilResult("SAVED").getStringExtra(EXTRA + "FILENAME"));
        String content = new String(Files.readAllBytes(host.app.getFileStreamPath("saved1").toPath()), StandardCharsets.UTF_8);
        // A saved line holds key, file path, flag, progress and status, separated by tabs; here
        // the path is empty.
        assertEquals("http://127.0.0.1/c.mp3\t\tfalse\t0\tREADY\n", content);

        // Cleared so that result("SAVED") sees only broadcasts from here on.
        host.results.clear();
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved1")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(onlyIfChanged);
        host.runAll();
        // Nothing has changed since the last save, so this save sends no SAVED.
        assertNull(host.result("SAVED"));

        // The pause separates the next change in time from the previous save.
        Thread.sleep(5);
        service.setItemState("http://127.0.0.1/d.mp3", CacheItem.Status.READY);
        host.start(onlyIfChanged);
        // A change made after this save wrote its file, but before its SAVED arrives, still counts.
        AudioCacheSaver saver = host.start(shadowOf(host.app).getNextStartedService());
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(5);
        service.setItemState("http://127.0.0.1/e.mp3", CacheItem.Status.READY);
        // The change to e.mp3 comes after the file was written, so the next ONLY_IF_CHANGED save
        // must still write and send SAVED.
        assertNotNull(host.runUntilResult("SAVED"));
        host.results.clear();
        host.start(onlyIfChanged);
        assertNotNull(host.runUntilResult("SAVED"));
    }

    @Test
    public void switchCurrentFileLoadsItsItemsAndKeepsNewOnes() throws Exception {
        writeFile("switch1", "http://127.0.0.1/e.mp3\t/sdcard/e.mp3\ttrue\t100\tDOWNLOADED\n");
        // The item added on the next line, while the load is pending, is expected to survive it.
        service.switchCurrentFile("switch1", false);
        service.setItemFlag("http://127.0.0.1/f.mp3", true);
        assertEquals("switch1", host.runUntilResult("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasCacheItem("http://127.0.0.1/e.mp3"));
        assertEquals("/sdcard/e.mp3", service.getCachedFilePath("http://127.0.0.1/e.mp3"));
        assertTrue(service.hasCacheItem("http://127.0.0.1/f.mp3"));
    }

    @Test
    public void loadCacheOfAnotherFileCanBeRepeated() throws Exception {
        // Each round rewrites the same file with a different key, so the second load must replace
        // what the first one loaded.
        for (String key : new String[] {"http://127.0.0.1/g.mp3", "http://127.0.0.1/h.mp3"}) {
            writeFile("other1", key + "\t/sdcard/g.mp3\ttrue\t100\tDOWNLOADED\n");
            host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other1"));
            host.runAll();
            assertTrue(AudioCacheService.getCacheMap("other1").isCached(key));
        }
    }

    @Test
    public void loadCacheOfAMissingOrBrokenFileEndsInError() throws Exception {
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing1"));
        assertNotNull(host.runUntilResult("ERROR"));

        host.results.clear();
        writeFile("broken1", "not a cache file\n");
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken1"));
        assertNotNull(host.runUntilResult("ERROR"));
        // A file that fails to parse leaves no map registered under its name.
        assertNull(AudioCacheService.getCacheMap("broken1"));
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFileIntoTheCurrentOne() throws Exception {
        service.currentFileName = "current1";
        service.setItemFlag("http://127.0.0.1/mine.mp3", true);
        writeFile("old1", "http://127.0.0.1/theirs.mp3\t/sdcard/t.mp3\ttrue\t100\tDOWNLOADED\n");
        // Sent straight to AudioCacheLoader with no action; MERGE_AND_DELETE asks it to fold old1
        // into the current file.
        host.start(host.intent("AudioCacheLoader", null).putExtra(EXTRA + "FILENAME", "old1")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old1", host.runUntilResult("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // runAll after LOADED lets the steps that follow the load finish before the checks.
        host.runAll();
        assertTrue(service.hasCacheItem("http://127.0.0.1/mine.mp3"));
        assertTrue(service.hasCacheItem("http://127.0.0.1/theirs.mp3"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current1"));
        assertNull(AudioCacheService.getCacheMap("old1"));
        assertFalse(host.app.getFileStreamPath("old1").exists());
        // The test expects a "notfound_" preference set for the deleted file's name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old1", false));
    }

    @Test
    public void mergeTakesMissingItemsAndDownloadedOverNotDownloaded() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        mine.setFilePath("a", "/mine/a");
        mine.setFilePath("b", "/mine/b");
        mine.setDownloaded("b", true);
        theirs.setFilePath("a", "/theirs/a");
        theirs.setDownloaded("a", true);
        theirs.setFilePath("b", "/theirs/b");
        theirs.setFilePath("c", "/theirs/c");
        // Expected: a comes from theirs because only theirs has it downloaded, b stays mine
        // because mine is downloaded, and c is added because mine lacks it.
        mine.merge(theirs);
        assertEquals("/theirs/a", mine.getFilePath("a"));
        assertEquals("/mine/b", mine.getFilePath("b"));
        assertEquals("/theirs/c", mine.getFilePath("c"));
    }
}
