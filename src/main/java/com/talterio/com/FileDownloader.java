/*
 * Downloads one file per request on the IntentService worker thread and reports each step as a
 * local broadcast: DOWNLOADING at the start, PROGRESS after every chunk, then DOWNLOADED or ERROR.
 * Bytes go to the partial path from AudioCacheMap.toTempPath and reach TO_PATH only by a rename
 * after the whole body is read, so TO_PATH never holds a half-written file. Each IOException along
 * the way deletes the partial file and ends in ERROR.
 */
package com.talterio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into the partial file of TO_PATH, then renames it to TO_PATH. Each
 * result broadcast carries the extras of the request.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        File to = new File(toPath);
        // Without OVERWRITE an existing file counts as done at once, with no request and no
        // DOWNLOADING broadcast.
        if (!intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false) && to.exists()) {
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
        File temp = new File(AudioCacheMap.toTempPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.app.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes; a 404, for example, throws with the code and message, and the catch
            // sends that text as ERROR_MESSAGE.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null) {
                // Parameters and case are dropped, so Audio/MPEG; charset=x becomes audio/mpeg;
                // the list must hold lower-case types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, and receivers get
            // that value as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                int count;
                // read returns -1 at the end of the body, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    // One broadcast per chunk of up to 65536 bytes, carrying the running total.
                    broadcastManager.sendBroadcast(result(intent, "PROGRESS")
                            .putExtra("com.example.app.extra.PROGRESS_BYTES", received)
                            .putExtra("com.example.app.extra.TOTAL_BYTES", total));
                }
            }
            // A failed rename is handled like a failed download.
            if (!temp.renameTo(to)) {
                throw new IOException("Unable to rename " + temp + " to " + to);
            }
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // File.delete just returns false when the partial file was never created.
            temp.delete();
            // Some exceptions carry no message, so the exception's string is used instead.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcastManager.sendBroadcast(result(intent, "ERROR")
                    .putExtra("com.example.app.extra.ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                // Runs on success and failure alike.
                connection.disconnect();
            }
        }
    }

    private static Intent result(Intent request, String name) {
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies the request's extras, so receivers can tell which download a broadcast
        // is about.
        return intent.putExtras(request);
    }
}
