/*
 * Exercises AudioCacheService downloads end to end against a local HttpServer that serves one
 * fixed buffer. Before each test the server starts on a free port, and the service is started
 * through AppHost with its START action. Each test then sends DOWNLOAD intents that carry the URI
 * in extras and waits for the named result broadcast. The assertions read the service's cache
 * state, the files on disk and the broadcasts recorded on the shadowed application.
 */
package com.talterio.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String EXTRA = "com.example.app.extra.";
    private static final byte[] AUDIO = new byte[200000];
    private final AppHost host = new AppHost();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception {
        // Marks one byte so the buffer is not all zeros, which lets the byte-for-byte file
        // comparison catch misplaced data.
        AUDIO[1234] = 42;
        // Port 0 lets the system choose a free port, which url() reads back, and a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg"));
        // This path serves the same bytes as /track.mp3 but labelled as HTML, so only the content
        // type differs. Any other path, such as /missing.mp3, has no context, and the server
        // answers it with 404.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8"));
        server.start();
        // The test keeps this instance so it can query cache items and paths directly.
        service = host.start(host.intent("AudioCacheService", "com.example.app.AudioCache.action.START"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String contentType) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return host.intent("AudioCacheService", "com.example.app.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadLandsInTheCacheAndARepeatIsAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The immutable broadcast PendingIntent goes with the autoplay flag, and the test later
        // finds its "play" action among the app's broadcasts.
        host.start(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Intent downloaded = host.runUntilResult("DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getCachedFilePath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // A completed download leaves no temporary file behind.
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A repeat request for the same URI reports ALREADY_IN_CACHE with the first path and
        // leaves the service out of the foreground.
        host.start(download(uri));
        assertEquals(path, host.runUntilResult("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrHttpErrorEndsInError() throws Exception {
        for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            // Results are cleared on each pass so the previous URI's ERROR result cannot answer
            // this wait.
            host.results.clear();
            host.start(download(uri));
            String message = host.runUntilResult("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(uri.endsWith("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            // The item stays tracked with ERROR status, yet hasCacheItem reports it as absent.
            assertFalse(service.hasCacheItem(uri));
            assertFalse(new File(service.getItemTempPath(uri)).exists());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = url("/track.mp3");
        service.switchCurrentFile("cacheA", false);
        host.start(download(uri));
        // The switch to cacheB happens before the download runs. The result is still written to
        // cacheA, the file that was current when the request started, and not to the new current
        // one.
        service.switchCurrentFile("cacheB", false);
        Intent downloaded = host.runUntilResult("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCacheItemTracked(uri));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        AudioCacheLoader.readFile(host.app, "cacheA", saved);
        assertTrue(saved.isCached(uri));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getFilePath(uri));
    }
}
