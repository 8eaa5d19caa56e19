package com.RaldaRa.FaresKaram;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of a track; a tag the track lacks is empty.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // *
    // * Reads the tags of a file path or an http(s) URL. This blocks, so it runs off the main
    // * thread. A source that can't be read throws a RuntimeException.
    // *
    static TrackInfo read(MediaMetadataRetriever retriever, String source) {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            retriever.setDataSource(source, new HashMap<String, String>());
        } else {
            retriever.setDataSource(source);
        }
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
