package com.RaldaRa.FaresKaram;

/**
 * One URL of an AudioCacheMap: the file its download is kept in and how far that download got.
 */
public class CacheItem {
    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // * Where the downloaded file is kept; empty while no path is allocated
    public String path = "";
    public int size;
    public ItemState state = ItemState.READY;
    // * A pinned item is never dropped to make room in the cache
    public boolean pinned;
    // * Whether the file at path was downloaded whole
    public boolean success;

    // *
    // * An item that no cache holds.
    // *
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.size = size;
        item.state = state;
        item.pinned = pinned;
        item.success = success;
        return item;
    }
}
