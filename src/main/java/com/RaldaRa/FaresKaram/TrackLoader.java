/*
 * Prepares a MediaPlayer for a source and reports the result through a Callback. load sets one
 * Preparation object as both the prepared and the error listener, then starts asynchronous
 * preparation. If setting the source or starting preparation throws at once, load releases the
 * player and reports ERROR_SOURCE itself. Otherwise Preparation wraps the ready player in a
 * LoadedTrack, or releases it and reports ERROR_PREPARE. On each of these paths the callback is
 * answered first and done runs after it.
 */
package com.RaldaRa.FaresKaram;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a player for a file path or a URL. The answer comes on the main thread through the
 * Callback, and then the done Runnable runs.
 */
public final class TrackLoader {
    public interface Callback {
        void onLoaded(LoadedTrack track);

        void onError(String message, int code);
    }

    // * The player could not open the source
    static final int ERROR_SOURCE = -1;
    // * The player failed while preparing the source
    static final int ERROR_PREPARE = -3;

    private TrackLoader() {
    }

    static void load(Context context, String source, Callback callback, Runnable done) {
        MediaPlayer player = new MediaPlayer();
        Preparation preparation = new Preparation(context, source, callback, done);
        player.setOnPreparedListener(preparation);
        player.setOnErrorListener(preparation);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            player.release();
            // String.valueOf turns an exception with no message into the text "null" rather than
            // passing null on.
            callback.onError(String.valueOf(e.getMessage()), ERROR_SOURCE);
            done.run();
        }
    }

    private static final class Preparation implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
        private final Context context;
        private final String source;
        private final Callback callback;
        private final Runnable done;

        Preparation(Context context, String source, Callback callback, Runnable done) {
            this.context = context;
            this.source = source;
            this.callback = callback;
            this.done = done;
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            // The prepared player is not released here; it passes to the LoadedTrack.
            callback.onLoaded(new LoadedTrack(player, source));
            done.run();
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            player.release();
            callback.onError(context.getString(R.string.unable_to_play_track, source, what), ERROR_PREPARE);
            done.run();
            // Returning true marks the error as handled, so MediaPlayer does not also call an
            // OnCompletionListener.
            return true;
        }
    }
}
