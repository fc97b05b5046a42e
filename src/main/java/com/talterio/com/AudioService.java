/*
 * Holds the last playlist that PlaylistManager reported, whether from a load or an expand.
 */
package com.talterio.com;

/**
 * Stand-in for the app's player, which is not part of this project: it only keeps the playlist
 * handed to it by the playlist service.
 */
public class AudioService {

    /**
     * Volatile so the worker thread's write is seen by other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
