package com.RaldaRa.FaresKaram;

/**
 * Answered on the main thread with the tags read from a track.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
