/*
 * A mutable record of one cache entry, whose defaults are no file, not downloaded, zero progress
 * and READY.
 */
package com.talterio.com;

/**
 * One item of an {@link AudioCacheMap}: where its file is, whether it is downloaded, and how far
 * its download has come.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty means no file; toTempPath and deleteFile both treat it that way.
     */
    public String filePath = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    /**
     * An item that isn't in the cache.
     */
    public static CacheItem empty() {
        // A new object on each call, so changing the result never affects other callers.
        return new CacheItem();
    }
}
