/*
 * Robolectric tests for AudioCacheService and its helper services AudioCacheLoader and
 * AudioCacheUpdater, run through an AndroidHost. The host starts the services, gathers the listed
 * broadcasts into a list and runs until a condition holds. Each test starts a job with an intent
 * whose action is built from PREFIX, or calls the service directly. It then waits for the
 * answering broadcast and checks item state, files on disk or a saved index. The track used is the
 * first entry of playlist_files, and the caches registered as index and other are cleared after
 * every test.
 */
package com.RaldaRa.FaresKaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline cache jobs, each started with the service's own intents or through its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the common prefix of the service's action and broadcast names; start and find append
     * action.NAME or broadcast.NAME to it.
     */
    private static final String PREFIX = "com.RaldaRa.FaresKaram.AudioCache.";
    private static final String FROM_URI = "com.RaldaRa.FaresKaram.extra.FROM_URI";
    private static final String TO_PATH = "com.RaldaRa.FaresKaram.extra.TO_PATH";
    private static final String FILENAME = "com.RaldaRa.FaresKaram.extra.FILENAME";

    private AndroidHost host;
    private AudioCacheService service;
    private List<Intent> broadcasts;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        url = host.app.getResources().getStringArray(R.array.playlist_files)[0];
        service = host.service(AudioCacheService.class);
        // All the broadcasts the tests wait for are registered before any job starts, so none is
        // missed. The list keeps growing for the whole test unless it is cleared.
        broadcasts = host.listen(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE",
                PREFIX + "broadcast.DELETED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.SAVED",
                PREFIX + "broadcast.LOADED", PREFIX + "broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        host.stop();
        // Passing null drops the registration for both cache names used below, so a later test
        // does not start with them.
        AudioCacheService.registerCache("index", null);
        AudioCacheService.registerCache("other", null);
    }

    private void start(String action, String extra, String value) {
        // The intent is explicit: its action names the job, its component is AudioCacheService,
        // and a single string extra carries the argument.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(extra, value);
        host.app.startService(intent);
    }

    /**
     * find returns the earliest matching broadcast in the list. That is why tests that start a
     * second job of the same kind clear the list first.
     */
    private Intent await(String broadcast) throws InterruptedException {
        host.runUntil(() -> find(broadcast) != null);
        return find(broadcast);
    }

    private Intent find(String broadcast) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) return intent;
        }
        return null;
    }

    // * Saves an index in which the track is cached at /music/a.wav
    private void saveIndex(String name) throws IOException {
        AudioCacheMap index = new AudioCacheMap();
        index.setPath(url, "/music/a.wav");
        index.setState(url, CacheItem.ItemState.DOWNLOADED);
        index.save(host.app, name, new CancelSignal());
    }

    private String download(String from) throws InterruptedException {
        start("DOWNLOAD", FROM_URI, from);
        // The returned value is the cache path reported in the TO_PATH extra of the DOWNLOADED
        // broadcast.
        return await("DOWNLOADED").getStringExtra(TO_PATH);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndShowsItsProgress() throws Exception {
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] shown = new Notification[1];
        // The receiver reads the notification on each progress broadcast, so shown ends as the
        // notification at the last report. That notification must carry the file's full length as
        // progress and the file's name as text.
        IntentFilter progress = new IntentFilter("com.RaldaRa.FaresKaram.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, progress);
        String path = download(url);

        assertTrue(new File(path).isFile());
        // The downloaded file sits directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        // A track downloaded through the DOWNLOAD intent ends up pinned.
        assertTrue(item.pinned);
        assertEquals(new File(path).length(), shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), shown[0].extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String page = url.substring(0, url.indexOf('/', 7) + 1);
        start("DOWNLOAD", FROM_URI, page);

        Intent error = await("ERROR");
        assertEquals(page, error.getStringExtra("com.RaldaRa.FaresKaram.extra.FILE"));
        assertTrue(error.getStringExtra("com.RaldaRa.FaresKaram.extra.ERROR_MESSAGE").startsWith("Unacceptable type text/html"));
        // A refused download leaves the item tracked in the ERROR state rather than removed.
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page));
    }

    @Test
    public void aCachedTrackIsAnsweredAlreadyInCache() throws Exception {
        String path = download(url);
        // A second request for a track that is already cached is answered with ALREADY_IN_CACHE
        // and the existing path, and the service leaves the foreground.
        start("DOWNLOAD", FROM_URI, url);

        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() throws Exception {
        String path = download(url);
        start("DELETE", FROM_URI, url);

        assertEquals(path, await("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        // Deleting a download moves the item back to READY and unpins it.
        assertEquals(CacheItem.ItemState.READY, service.getItem(url).state);
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void saveCacheWritesTheIndex() throws Exception {
        // Making index the current cache before the download means the download is recorded there,
        // so SAVE_CACHE has an item to write.
        service.activateCache("index", false);
        download(url);
        // Earlier broadcasts are cleared so that await finds the SAVED broadcast from this save.
        broadcasts.clear();
        start("SAVE_CACHE", FILENAME, "index");

        assertEquals("index", await("SAVED").getStringExtra(FILENAME));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "index", new CancelSignal());
        assertTrue(saved.isCached(url));
    }

    @Test
    public void activateCacheLoadsASavedIndexOrReportsAMissingOne() throws Exception {
        saveIndex("index");

        service.activateCache("index", false);
        assertEquals("index", await("LOADED").getStringExtra(FILENAME));
        assertEquals("/music/a.wav", service.getItemPath(url));

        // No index named other was ever saved, so activating it answers ERROR with an empty FILE
        // extra.
        service.activateCache("other", false);
        assertEquals("", await("ERROR").getStringExtra("com.RaldaRa.FaresKaram.extra.FILE"));
    }

    @Test
    public void aLoadWithMergeAndDeleteMergesIntoTheCurrentCacheAndDeletesTheFile() throws Exception {
        saveIndex("other");
        service.activateCache("index", false);
        // b.wav is tracked only in the current cache, so after the merge it must still be there
        // beside the URL taken from other.
        service.setItemState("http://localhost/b.wav", CacheItem.ItemState.READY);

        Intent load = new Intent(host.app, AudioCacheLoader.class);
        load.putExtra(FILENAME, "other");
        load.putExtra("com.RaldaRa.FaresKaram.extra.MERGE_AND_DELETE", true);
        host.app.startService(load);
        // The wait covers both the LOADED broadcast and the removal of other's file, which the
        // MERGE_AND_DELETE extra asks for.
        host.runUntil(() -> find("LOADED") != null && !host.app.getFileStreamPath("other").exists());

        assertTrue(service.isCached(url));
        assertTrue(service.isTracked("http://localhost/b.wav"));
        // After the merge, nothing is registered under other any more.
        assertNull(AudioCacheService.getCache("other"));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        service.activateCache("index", false);
        // The download is requested while index is current, and other is activated before it
        // finishes. The finished download must then be written into index's saved file, and the
        // now current cache must not track it.
        service.requestDownload(url, false, false, null);
        service.activateCache("other", false);

        String path = await("DOWNLOADED").getStringExtra(TO_PATH);

        AudioCacheMap index = new AudioCacheMap();
        index.load(host.app, "index", new CancelSignal());
        assertEquals(CacheItem.ItemState.DOWNLOADED, index.getItem(url).state);
        assertEquals(path, index.getPath(url));
        assertFalse(service.isTracked(url));
    }

    // * An updater that Android destroys while it reads the index, or while it writes it
    public static class DestroyedUpdater extends AudioCacheUpdater {
        /**
         * When false, the updater is destroyed as it opens the index for reading; when true, as it
         * opens the index for writing.
         */
        boolean whileSaving;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // onDestroy runs before the super call, so the stream is opened by an updater that has
            // already been destroyed.
            if (!whileSaving) onDestroy();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (whileSaving) onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void anUpdaterDestroyedWhileItLoadsOrSavesLeavesTheIndexAsItWas() throws Exception {
        // Each pass first rewrites index in its one-track form and then sends SET_DOWNLOADED for
        // b.wav. In both passes the saved index must still hold a.wav and must not hold b.wav.
        for (boolean whileSaving : new boolean[]{false, true}) {
            saveIndex("index");
            DestroyedUpdater updater = Robolectric.buildService(DestroyedUpdater.class).create().get();
            updater.whileSaving = whileSaving;
            Intent intent = new Intent("com.RaldaRa.FaresKaram.AudioCacheUpdater.action.SET_DOWNLOADED");
            intent.putExtra("com.RaldaRa.FaresKaram.extra.AUDIO_CACHE_FILENAME", "index");
            intent.putExtra("com.RaldaRa.FaresKaram.extra.KEY", "http://localhost/b.wav");
            intent.putExtra("com.RaldaRa.FaresKaram.extra.PATH", "/music/b.wav");
            // onHandleIntent is called directly on the test thread, so the job is finished before
            // the index is read back.
            updater.onHandleIntent(intent);

            AudioCacheMap index = new AudioCacheMap();
            index.load(host.app, "index", new CancelSignal());
            assertEquals("/music/a.wav", index.getPath(url));
            assertFalse(index.isTracked("http://localhost/b.wav"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBinderReadsAndSetsItems() throws Exception {
        String path = download(url);
        // The binder's getService returns the AudioCacheApi of this same service. The cast is
        // unchecked because the type argument is erased.
        AudioCacheApi cache = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();

        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getItemPath(url));
        assertEquals(new File(path).getName(), cache.getItemFileName(url));
        cache.setItemPinned(url, false);
        assertFalse(cache.getItem(url).pinned);
        broadcasts.clear();
        // Setting the state through the binder broadcasts STATUS_CHANGE, carrying the state's name
        // and the item's key.
        cache.setItemState(url, CacheItem.ItemState.CANCELLED);
        Intent change = await("STATUS_CHANGE");
        assertEquals("CANCELLED", change.getStringExtra("com.RaldaRa.FaresKaram.extra.STATUS"));
        assertEquals(url, change.getStringExtra("com.RaldaRa.FaresKaram.extra.FILE"));
    }
}
