/*
 * Models a playlist in memory and moves it to and from an app-private JSON file.
 * PlaylistLoader.load fills a private Playlist and its timestamp, which a caller then copies out
 * through the Playlist(PlaylistLoader, Context) constructor; PlaylistLoader.save writes a given
 * playlist with the current time. PlaylistExpander builds a new playlist from parallel string
 * arrays, keeping the metadata set on it first. Both helpers keep a volatile state that another
 * thread can set to CANCELLED, and they check it between steps.
 */
package com.talterio.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file is the app's private file of that name, holding one
 * JSON object: timestamp (milliseconds), id, name, title, description, author, imageUri and
 * tracks, an array of objects with file, title, description and type.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String imageUri;
    /**
     * Final reference to a mutable list; tracks are added after construction.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Immutable once built.
     */
    public static class Track {
        public final String fileName;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String fileName, String title, String description, String trackType) {
            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Private, so outside code gets a playlist only through a loader or an expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load has completed, since loader.playlist is null until then; the
        // track list is copied, but the Track objects are shared.
        this(loader.playlist.id, loader.playlist.name);
        title = loader.playlist.title;
        description = loader.playlist.description;
        author = loader.playlist.author;
        imageUri = loader.playlist.imageUri;
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads a playlist file, or writes one.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by a successful load from the file's timestamp, or by save to the time of saving.
         */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException for a missing file, which propagates and
            // leaves state RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 8192 bytes, so a cancel stops reading soon
                    // after it is set.
                    if (isCancelled()) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(content.toString("UTF-8"));
                // id, tracks, timestamp and each track's file are required: getString and
                // getJSONArray throw for a missing key and end in FAILED, as does an empty file.
                // optString gives an empty string for a missing key.
                Playlist read = new Playlist(json.getString("id"), json.optString("name"));
                read.title = json.optString("title");
                read.description = json.optString("description");
                read.author = json.optString("author");
                read.imageUri = json.optString("imageUri");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // timestamp and playlist are set only after every track has parsed, so a failure
                // leaves both as they were.
                timestampMillis = json.getLong("timestamp");
                playlist = read;
                // A cancel during parsing keeps CANCELLED, even though playlist is already set.
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs a playlist from the constructor, since playlist.tracks is read below.
            state = LoaderState.RUNNING;
            timestampMillis = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.fileName).put("title", track.title)
                            .put("description", track.description).put("type", track.trackType));
                }
                // In org.json a null value removes the key, so a null field is left out of the
                // file and load reads it back as an empty string; a null id makes the file fail to
                // load.
                JSONObject json = new JSONObject().put("timestamp", timestampMillis)
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUri", playlist.imageUri).put("tracks", tracks);
                // An IOException from opening or writing propagates and leaves state RUNNING.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle every save failure as one IOException.
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist's tracks from parallel arrays of file names, titles, descriptions and
     * track types.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String title;
        public String description;
        public String author;
        public String imageUri;
        /**
         * Volatile for the same cross-thread cancel as the loader's state.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String name;
        /**
         * Stays null until an expand with matching lengths completes.
         */
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander expand(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander does nothing and returns itself, so a chained getPlaylist gives
            // null.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Example: lengths 3, 3, 3 and 2 skip building, leave playlist unchanged and still end
            // in DONE.
            if (fileNames.length == titles.length && fileNames.length == descriptions.length && fileNames.length == trackTypes.length) {
                Playlist expanded = new Playlist(id, name);
                expanded.title = title;
                expanded.description = description;
                expanded.author = author;
                expanded.imageUri = imageUri;
                // The cancel check runs before each track, so a cancel midway leaves playlist
                // unset.
                for (int i = 0; i < fileNames.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    expanded.tracks.add(new Track(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
                }
                playlist = expanded;
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            // Returns itself so a call can chain straight into getPlaylist.
            return this;
        }

        /**
         * The expanded playlist, or null when it was cancelled or the arrays' lengths differ.
         */
        public Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }
    }
}
