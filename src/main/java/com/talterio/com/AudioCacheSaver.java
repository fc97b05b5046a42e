/*
 * Saves one cache map in the background: onHandleIntent looks up the map that AudioCacheService
 * has registered under the FILENAME extra, writes it through writeFile to the app-private file of
 * the same name, and sends a local broadcast ending in SAVED or ERROR with the request's extras.
 * The service stays in the foreground for its lifetime. createNotification and writeFile are
 * static, and AudioCacheUpdater reuses both.
 */
package com.talterio.com;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses 2 for its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    /**
     * The foreground notification, on the channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, and the stream is closed even when writing
        // fails.
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a missing registered map and a failed write.
        String result = "ERROR";
        // Nothing is written when no map is registered, so an existing file stays as it was.
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
    }
}
