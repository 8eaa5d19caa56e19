package com.RaldaRa.FaresKaram;

/**
 * One track of a playlist. The type "stream" marks a live stream, whose tags are not read.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
