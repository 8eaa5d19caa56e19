package com.RaldaRa.FaresKaram;

import android.media.MediaPlayer;

/**
 * A track whose source a prepared player holds, ready to start.
 */
public class LoadedTrack {
    public final MediaPlayer player;
    // * The cached file or the URL that the player was prepared with
    public final String source;

    LoadedTrack(MediaPlayer player, String source) {
        this.player = player;
        this.source = source;
    }
}
