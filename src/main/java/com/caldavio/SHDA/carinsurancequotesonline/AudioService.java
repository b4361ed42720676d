package com.caldavio.SHDA.carinsurancequotesonline;

/**
 * Keeps the playlist that the app's audio plays from: the one last loaded or expanded by a
 * playlist service.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {

        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {

        playlist = expanded;
    }
}
