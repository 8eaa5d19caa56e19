package com.RaldaRa.FaresKaram;

/**
 * The player's side of the playlist: the playlist manager hands it each playlist it loads or
 * expands, and the player screen lists and plays that one.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
