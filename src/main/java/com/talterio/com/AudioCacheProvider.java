/*
 * Each method names one item by key and either reads its state or sets fields of it;
 * StatusListener is the callback type that AudioCacheMap notifies after a status change.
 */
package com.talterio.com;

/**
 * What a bound client can ask of the audio cache: the state of each item, keyed by source URI.
 */
public interface AudioCacheProvider {

    CacheItem getCacheItem(String key);

    boolean isCacheItemTracked(String key);

    boolean hasCacheItem(String key);

    void setItemFlag(String key, boolean downloaded);

    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.Status state);

    void setItemProgressAndState(String key, int progress, CacheItem.Status state);

    String getCachedFilePath(String key);

    String getItemTempPath(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
