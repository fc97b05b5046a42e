/*
 * Drives PlaylistManager through intents whose actions are built from its action prefix. It checks
 * the result broadcast, its STATUS extra, the static current playlist and the status kept in
 * shared preferences. Playlist files are JSON written into the app's private files directory.
 * read() parses them back directly through PlaylistLoader without going through the manager, so
 * saved output is checked independently. send() is the usual round trip: it clears old results,
 * starts the intent and waits for the named result.
 */
package com.talterio.com;

import static com.talterio.com.PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    private final AppHost host = new AppHost();

    private Intent intent(String action) {
        return host.intent("PlaylistManager", getActionPrefix() + "action." + action);
    }

    private Intent send(Intent intent, String result) throws Exception {
        host.results.clear();
        host.start(intent);
        return host.runUntilResult(result);
    }

    private void write(String name, String content) throws Exception {
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * Writes a one-track playlist with the id morning. The timestamp controls staleness, and 0 is
     * used where age is never checked.
     */
    private void writePlaylist(String name, long timestamp) throws Exception {
        write(name, "{\"timestamp\":" + timestamp + ",\"id\":\"morning\",\"name\":\"Morning\",\"tracks\":"
                + "[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"D\",\"type\":\"audio\"}]}");
    }

    private Playlist read(String name) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, name);
        return new Playlist(loader, host.app);
    }

    @Test
    public void loadFreshPlaylist() throws Exception {
        // The file is stamped with the current time, so it passes the age check when no
        // MAX_AGE_MILLISECS extra is given.
        writePlaylist("p.json", System.currentTimeMillis());
        Intent loaded = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "p.json"), "PLAYLIST_LOADED");
        assertNotNull(loaded);
        assertEquals("morning", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("morning", getCurrentPlaylist().id);
        assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).fileName);
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
    }

    @Test
    public void loadStaleMissingOrGarbageIsNotLoaded() throws Exception {
        writePlaylist("old.json", System.currentTimeMillis() - 60000);
        write("bad.json", "this is not a playlist");
        // The file was written 60000 ms ago and the limit is 1000 ms, so the load reports STALE.
        Intent stale = intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L);
        assertEquals("STALE", send(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        Intent missing = intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json");
        assertEquals("NOT_FOUND", send(missing, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        Intent garbage = intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json");
        // Unparseable content gets no status of its own, and the not-loaded result carries
        // LOADING.
        assertEquals("LOADING", send(garbage, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveOrFailOnUnequalArrays() throws Exception {
        Resources res = host.app.getResources();
        // Two framework arrays of equal length are the expansion inputs. The titles array is
        // reused for descriptions and the files array for track types, which is why the loop below
        // compares them in pairs.
        String[] files = res.getStringArray(android.R.array.emailAddressTypes);
        String[] titles = res.getStringArray(android.R.array.postalAddressTypes);
        assertEquals(files.length, titles.length);
        writePlaylist("p.json", 0);
        setCurrentPlaylist(read("p.json"));
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "x.json");
        assertNotNull(send(expand, "PLAYLIST_SAVED"));
        // The expansion result is recorded alongside the save result.
        assertNotNull(host.result("PLAYLIST_EXPANDED"));
        // The expanded playlist is the same object that AudioService holds in its static field.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        Playlist saved = read("x.json");
        assertEquals("morning", saved.id);
        // The track count equals the arrays' length, so the original a.mp3 track is replaced, not
        // kept, while the id carries over from the loaded playlist.
        assertEquals(files.length, saved.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], saved.tracks.get(i).fileName);
            assertEquals(titles[i], saved.tracks.get(i).title);
            assertEquals(titles[i], saved.tracks.get(i).description);
            assertEquals(files[i], saved.tracks.get(i).trackType);
        }

        assertNotEquals(files.length, res.getStringArray(android.R.array.organizationTypes).length);
        // The same intent, now with a titles array of a different length, fails with
        // ERROR_EXPANDING.
        expand.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.organizationTypes);
        assertEquals("ERROR_EXPANDING", send(expand, "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveCurrentOrFailWithoutOne() throws Exception {
        writePlaylist("p.json", 0);
        setCurrentPlaylist(read("p.json"));
        assertNotNull(send(intent("SAVE").putExtra(EXTRA + "FILENAME", "s.json"), "PLAYLIST_SAVED"));
        Playlist saved = read("s.json");
        assertEquals("morning", saved.id);
        assertEquals("a.mp3", saved.tracks.get(0).fileName);

        // With no current playlist, SAVE answers ERROR with ERROR_SAVING.
        setCurrentPlaylist(null);
        Intent error = send(intent("SAVE").putExtra(EXTRA + "FILENAME", "t.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadAfterCancelIsCancelled() throws Exception {
        writePlaylist("p.json", System.currentTimeMillis());
        // A CANCEL sent before the LOAD still cancels it. No playlist is loaded, and the error
        // carries CANCELLED_LOADING.
        host.start(intent("CANCEL"));
        Intent error = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "p.json"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertNull(host.result("PLAYLIST_LOADED"));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void statusReadersAndAnyAgeLoadIntent() throws Exception {
        // A fresh app has no stored status, which reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(host.app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // Writes each status by name straight into the preference file that getStatus reads,
            // and commit() is synchronous so the next read sees it. EXPANDING counts as both
            // loading and saving.
            host.app.getSharedPreferences("com.example.player.Audioplayer_1604820502_7c6cf1af3e.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, getStatus(host.app));
            assertEquals(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING, isLoadingOrExpanding(host.app));
            assertEquals(s == PlaylistStatus.EXPANDING, isExpanding(host.app));
            assertEquals(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING, isSavingOrExpanding(host.app));
        }

        writePlaylist("old.json", 0);
        // A playlist with timestamp 0 still loads, so createLoadIntent applies no age limit.
        assertNotNull(send(createLoadIntent(host.app, "old.json"), "PLAYLIST_LOADED"));
        assertEquals("morning", getCurrentPlaylist().id);
    }
}
