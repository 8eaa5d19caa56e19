/*
 * Robolectric tests for AudioCacheMap covering four behaviours: eviction past a fixed capacity,
 * the cached flag as the state changes, merging one map into another, and saving and loading a
 * named index under a cancel signal. The downloaded helper builds maps whose items each have a
 * path and the DOWNLOADED state. Each test then checks what isTracked, isCached and getPath
 * report.
 */
package com.RaldaRa.FaresKaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the cache map that the cache jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * The application context is only needed by save and load, which take it together with an
     * index name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each key gets the path /music/KEY and the state DOWNLOADED, which is enough for isCached to
     * hold, as the second test's first assertion shows.
     */
    private static AudioCacheMap downloaded(String... keys) {
        AudioCacheMap map = new AudioCacheMap();
        for (String key : keys) {
            map.setPath(key, "/music/" + key);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
        }
        return map;
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedUnpinnedItemAndItsFileAreDropped() throws Exception {
        final List<String> told = new ArrayList<>();
        // The capacity is 3, and the listener records each dropped key with its deleted flag. Four
        // keys are touched below, so the fourth, new, overflows the map. recent is read after old
        // is set, which makes old the least recently used, and pinned is pinned. That leaves old
        // to be dropped, with its temp file deleted and the listener told "old true".
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> told.add(key + " " + deleted));
        File file = File.createTempFile("old", ".wav");
        map.setPath("recent", "/music/recent");
        map.setPath("old", file.getPath());
        map.getItem("recent");
        map.setPinned("pinned", true);
        map.setState("new", CacheItem.ItemState.QUEUED);

        assertFalse(map.isTracked("old"));
        assertFalse(file.exists());
        assertEquals("[old true]", told.toString());
        assertTrue(map.isTracked("recent") && map.isTracked("pinned") && map.isTracked("new"));
    }

    @Test
    public void onlyAFinishedDownloadMarksTheItemCached() {
        AudioCacheMap map = downloaded("a");
        final List<String> changes = new ArrayList<>();
        // The listener is set after the helper has run, so the DOWNLOADED state set there is not
        // recorded.
        map.statusListener = (key, status) -> changes.add(status.name());
        assertTrue(map.isCached("a"));

        // READY is set twice but appears once in the change list, so setting the current state
        // again reports nothing. The item stays cached under READY and stops being cached only at
        // QUEUED.
        map.setState("a", CacheItem.ItemState.READY);
        map.setState("a", CacheItem.ItemState.READY);
        assertTrue(map.isCached("a"));
        map.setState("a", CacheItem.ItemState.QUEUED);
        assertFalse(map.isCached("a"));
        assertEquals("[READY, QUEUED]", changes.toString());
    }

    @Test
    public void aMergeTakesMissingItemsAndCachedOnesOverUncached() {
        AudioCacheMap map = downloaded("kept");
        map.setPath("uncached", "/music/partial");
        AudioCacheMap other = downloaded("kept", "uncached", "new");
        other.setPath("kept", "/elsewhere/kept");

        // kept is cached in both maps, so the map keeps its own path. uncached has only a path
        // here but a finished download in other, so the cached entry wins. new exists only in
        // other and is added.
        map.mergeFrom(other);

        assertEquals("/music/kept", map.getPath("kept"));
        assertTrue(map.isCached("uncached"));
        assertTrue(map.isCached("new"));
    }

    @Test
    public void aCancelledSaveOrLoadChangesNothing() throws Exception {
        downloaded("a").save(context, "index", new CancelSignal());
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();

        // The save of b runs under a cancelled signal, and so does the first load. The empty map
        // afterwards and the later full load, which shows a but not b, prove that neither
        // cancelled call changed anything.
        downloaded("b").save(context, "index", cancelled);
        AudioCacheMap map = new AudioCacheMap();
        map.load(context, "index", cancelled);
        assertFalse(map.isTracked("a"));

        map.load(context, "index", new CancelSignal());
        assertTrue(map.isCached("a"));
        assertFalse(map.isTracked("b"));
    }
}
