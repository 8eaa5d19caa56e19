package com.RaldaRa.FaresKaram;

/**
 * What clients of the bound AudioCacheService read and set of the current cache.
 */
public interface AudioCacheApi {
    // * Told of every state change of a cache item
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }

    void setItemState(String key, CacheItem.ItemState itemState);

    void setItemPinned(String key, boolean pinned);

    CacheItem getItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);
}
