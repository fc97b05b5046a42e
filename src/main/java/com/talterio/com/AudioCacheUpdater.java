/*
 * Marks one item as downloaded in a named cache file: onHandleIntent takes the map registered
 * under that name, or else a fresh one read from the file. It sets the item's path, downloaded
 * flag and status, then writes the whole map back. A registered map is changed in place, so its
 * status listener hears DOWNLOADED. The result goes out as a local broadcast ending in SAVED or
 * ERROR.
 */
package com.talterio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH, for downloads
 * that finish after their cache file stopped being the current one.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if (intent == null || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // The fresh map is not registered, so it lives only for this request.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    AudioCacheLoader.readFile(this, fileName, map);
                } catch (FileNotFoundException e) {
                    // No such file yet: the new map starts it.
                }
            }
            // setFilePath creates the item when the file had no line for it.
            map.setFilePath(key, intent.getStringExtra("com.example.app.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            // A read error other than a missing file lands here before anything is written, so the
            // file stays as it was.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
    }
}
