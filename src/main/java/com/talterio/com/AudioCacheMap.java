/*
 * Holds the cache state of audio items in an access-ordered LinkedHashMap, so every get or put
 * moves an item to the most recently used end, and removeEldestEntry evicts from the other end
 * once size passes capacity. Every change to the map happens under this object's lock. Status
 * listeners are called after that lock is released, and evicted files are handed to a
 * FileDeleteTask. read and write move the map to and from a stream in iteration order, which is
 * use order, so a round trip keeps which items are oldest.
 */
package com.talterio.com;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by source URI and kept in order of use. Past its capacity the
 * least recently used item is dropped and its file deleted.
 *
 * The file format is one line an item: key, file path, downloaded flag, progress and status,
 * separated by tabs, least recently used first.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * With capacity 0 every put evicts the entry it just added, so EMPTY never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by writers on another; each caller copies
     * it to a local before the null check.
     */
    public volatile AudioCacheProvider.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Changed only while holding this object's monitor.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access rather than insertion, which is what
        // makes eviction least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: capacity 2 holding A and B; touching A and then adding C makes B the
                // eldest, so B is removed and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside put, so the map's lock is held here; the deletion itself happens
                // later on the task.
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // An empty path means no file was ever assigned, and a path that no longer exists needs no
        // deletion, so neither starts a task or calls the listener.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.Listener() {
                @Override
                public void onComplete(boolean success) {
                    // Read when the delete finishes, so a listener set after the eviction still
                    // hears of it.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * containsKey does not count as use, so this check leaves the eviction order unchanged.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * get counts as use and moves the item to the most recent end.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns the map's own item, so changes to its fields show in the map; a missing key gets
        // a fresh empty item, never null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The partial file that a download writes before it is renamed to the item's path.
     */
    public synchronized String getTempPath(String key) {
        return toTempPath(getFilePath(key));
    }

    static String toTempPath(String path) {
        // Example: /x/a.mp3 gives /x/a.mp3.part; an empty path stays empty, so an item without a
        // file has no partial file either.
        return path.length() > 0 ? path + ".part" : "";
    }

    public String getCacheDirectory() {
        // Depends on no map state, so every map uses the same directory on shared external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A new file in the cache directory, with the extension of the URI's file name.
     */
    public String createFilePath(String key) {
        // Example: a last segment of song.mp3 gives the extension .mp3 and a name made of a random
        // UUID plus .mp3; a segment with no dot, or no path at all, gives no extension.
        String name = Uri.parse(key).getLastPathSegment();
        String extension = "";
        if (name != null && name.lastIndexOf('.') >= 0) {
            extension = name.substring(name.lastIndexOf('.'));
        }
        return new File(getCacheDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Callers hold the lock; adding a new key can evict the least recently used item.
     */
    private CacheItem itemToSet(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            itemToSet(key).status = status;
        }
        // Called after the lock is released, so other threads are not held up while the listener
        // runs.
        notifyStatus(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemToSet(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheProvider.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFilePath(String key, String path) {
        itemToSet(key).filePath = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemToSet(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        itemToSet(key).progress = progress;
    }

    /**
     * Takes the other map's items that this one lacks, and a downloaded item over one that isn't.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The copy is taken under the other map's lock and used after releasing it, so the two
            // locks are never held at once; the copy constructor iterates without changing the
            // other map's use order.
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if both maps have a key and only theirs is downloaded, theirs replaces
                // mine; if both are downloaded, mine stays.
                if (mine == null || (entry.getValue().downloaded && !mine.downloaded)) {
                    // The item object itself is put, so both maps then share it; new keys land at
                    // the most recently used end and may evict older ones.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public void write(OutputStream out) throws IOException {
        // The writer is flushed but not closed, leaving the stream to the caller.
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Iterating entrySet does not count as use, so items come out least recently used
                // first.
                writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.downloaded + "\t"
                        + item.progress + "\t" + item.status.name() + "\n");
            }
        }
        writer.flush();
    }

    public void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit -1 keeps trailing empty fields, so a line whose last fields are empty
            // still splits into five.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not an audio cache line: " + line);
            }
            CacheItem item = new CacheItem();
            item.filePath = fields[1];
            // parseBoolean accepts any text, reading anything other than true, in any case, as
            // false.
            item.downloaded = Boolean.parseBoolean(fields[2]);
            try {
                // parseInt's NumberFormatException is an IllegalArgumentException, so a bad number
                // and an unknown status name both become the IOException below.
                item.progress = Integer.parseInt(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not an audio cache line: " + line, e);
            }
            synchronized (this) {
                // Putting in file order rebuilds the use order; a file with more lines than
                // capacity evicts its first items and deletes their files.
                items.put(fields[0], item);
            }
        }
    }
}
