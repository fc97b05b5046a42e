/*
 * Loads one audio cache file in the background: onHandleIntent reads the app-private file named by
 * the FILENAME extra into a fresh AudioCacheMap and registers that map with AudioCacheService only
 * when the whole file was read. It then sends a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. readFile is static, and AudioCacheUpdater also calls it.
 */
package com.talterio.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The stream is closed even when map.read throws, and any lines read before a bad one stay in
     * the map.
     */
    static void readFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            map.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        // The map has no delete listener, so files evicted past the default capacity while reading
        // are still deleted, but nothing is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        try {
            readFile(this, fileName, map);
            AudioCacheService.registerCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is not logged and registers nothing.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request's extras carry FILENAME and MERGE_AND_DELETE back to the caller.
        Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
    }
}
