/*
 * Keeps one in-memory audio cache as the current one, starts separate services that download files
 * into it and save or load it, and turns their local broadcasts into this service's own broadcasts
 * for clients. Clients send requests as onStartCommand actions or through the ServiceBinder that
 * onBind returns. requestDownload marks an item QUEUED, gives it a path and starts FileDownloader,
 * and FileDownloaderReceiver then moves the item through DOWNLOADING to DOWNLOADED, CANCELLED or
 * ERROR. The saver is given only a file name, so a cache is first registered in a static
 * name-to-cache map that getCache reads. activeDownloadCount, pendingDownloads and the
 * lastChangeTime/lastSaveTime pair decide when the service saves and leaves the foreground, and
 * onCreate must run first because it sets localBroadcastManager.
 */
package com.RaldaRa.FaresKaram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// *
// * Service responsible for keeping track of our cached and download audio, as
// * well as providing a way for activities or other components to communicate
// * with the downloader(s) and cache saver/loader.
// *
public class AudioCacheService extends Service implements AudioCacheApi {

    // --------------- IDENTIFIERS ---------------

    private static final String STATE_NAME = "AudioCacheService";

    // --------------- VARIABLES ---------------

    // * Map of AudioCacheMap instances by file name, shared by all service instances
    //
    private static Map<String, AudioCacheMap> cachesByName;

    // * File name of cache to load once the current save operation finishes, if any
    //
    private String pendingFileName = "";

    // * Number of downloads that are scheduled or in progress
    private int activeDownloadCount = 0;

    // * File names of caches that are currently being saved and loaded
    //
    private String savingFileName;
    /**
     * loadCache ignores a request for the name held here, and the loader receiver reports
     * CANCELLED, FILE_NOT_FOUND or ERROR only for this name; onCreate, onDestroy and each finished
     * load of the current file reset it to "".
     */
    private String loadingFileName;

    // * Times of the last completed save and of the last change to the cache, and the start time
    // * of the save that is running
    //
    private long lastSaveTime;
    /**
     * statusListener sets this on every item state change, and the loader receiver sets it after a
     * load; isChangedSinceSave compares it with lastSaveTime. Both start at 0, so a fresh service
     * counts as unchanged until the first change.
     */
    private long lastChangeTime;
    /**
     * The SAVED handler copies this into lastSaveTime, so the save is dated from when it started
     * and not from when it finished.
     */
    private long saveStartTime;

    // * -------------- SERVICES ---------------

    // * Notification manager for displaying downloader progress
    //
    private NotificationManager notificationManager;

    // * Builder that manages the notification details
    //
    private NotificationCompat.Builder notificationBuilder;

    // * -------------- CALLBACKS & RECEIVERS ---------------

    // * Communicate with the local broadcast manager
    //
    LocalBroadcastManager localBroadcastManager;

    // * Particularly listen for status updates from the cache so we can rebroadcast them
    //
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Given to every cache this service creates or activates. A deletion result reported by the
     * cache becomes a DELETED broadcast on success, or an ERROR broadcast whose message names the
     * path on failure.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // * Receives notifications from the downloader (broadcasts)
    private FileDownloaderReceiver fileDownloaderReceiver;

    // * Receives notifications from the cache saver (broadcasts)
    //
    private AudioCacheSaverReceiver saverReceiver;

    // * Receives notifications from the cache loader (broadcasts)
    //
    private AudioCacheLoaderReceiver loaderReceiver;

    // * Receives notifications from the cache updater (broadcasts)
    //
    private AudioCacheUpdaterReceiver updaterReceiver;

    // * -------------- STATE ---------------

    // * Subset of items in current cache which are being downloaded
    //
    private Set<String> pendingDownloads;

    // * Name of the currently active file. Empty string = none
    //
    String currentFileName = "";

    // * Current cache instance (item store for the cache selected by the client)
    //
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), cacheListener);

    // * Records the change time and rebroadcasts every status change of a cache item
    // *
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState status) {
            // Recording the time is what makes isChangedSinceSave true. For example, a change at
            // 5000 ms while lastSaveTime is 3000 ms means the next saveIfChanged starts a save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.RaldaRa.FaresKaram.extra.STATUS", status.name());
            intent.putExtra ("com.RaldaRa.FaresKaram.extra.FILE", key);
            // Uses localBroadcastManager, which onCreate sets, so the broadcast depends on
            // onCreate having run first.
            localBroadcastManager.sendBroadcast (intent);
            // externalListener is only read here; when it is null, only the local broadcast goes
            // out.
            if (externalListener != null) {
                externalListener.onStatusChanged (key, status);
            }
        }
    };

    // * Capacity of newly created caches
    // *
    static int getCacheCapacity() {
        // Every AudioCacheMap this service creates gets this fixed value of 1024, whether it is
        // made by the field initializer, onCreate or activateCache.
        return 1024;
    }

    // * Shown while the service runs foreground, reusing a single builder
    //
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once per service instance and reused afterwards. Content text and progress set by
        // an earlier caller stay on the builder until overwritten; requestDownload clears the text
        // but leaves the progress as it was.
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel that onCreate creates on Android
            // O and later.
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
                .setContentTitle ( getString (R.string.status_downloading) )
                .setCategory (NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon (android.R.drawable.stat_sys_download)
                .setTicker ("")
                // Progress updates are frequent, so only alert once
                //
                .setOnlyAlertOnce (true)
                .setOngoing (true)
                .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the count by one, even when the notification is already showing.
     * startForeground with the same id replaces the shown notification, and the receivers lower
     * the count and call stopForeground once it reaches zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground (
            R.id.audio_download_notification,
            notification
        );
    }

    /**
     * Registry shared by all service instances and read by getCache. An empty name is ignored, a
     * null instance removes the entry, and otherwise the instance replaces whatever was registered
     * under that name. The map is a ConcurrentHashMap created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap instance) {
        if (filename == null || filename.length() == 0) return;
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
            if (cachesByName == null) return;
        }
        if (instance == null) {
            cachesByName.remove(filename);
            return;
        }
        cachesByName.put(filename, instance);
    }


    // * Remembers in the preferences that the cache file with the given name was not found
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        // Written to the private preferences file named by STATE_NAME under the key "notfound_"
        // plus the file name; for a file "songs" the key is "notfound_songs".
        SharedPreferences prefs = context.getSharedPreferences(STATE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so the call does not block the receiver.
        editor.apply();
    }

    /**
     * Does nothing for an empty name or a null cache, and also does nothing when a save of the
     * same name is already running. The dropped request loses no changes: lastSaveTime advances
     * only on SAVED, so later changes still count.
     */
    private void startSaver(String filename, AudioCacheMap instance) {
        if (filename == null || filename.length() == 0 || instance == null) return;
        if (filename.equals(savingFileName)) return;
        Intent intent = new Intent (this, AudioCacheSaver.class);
        // Registration must come before the start, because the saver receives only the file name
        // and looks the cache up by name.
        registerCache(filename, instance);
        intent.putExtra("com.RaldaRa.FaresKaram.extra.FILENAME", filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        // Through ContextCompat this becomes startForegroundService on Android O and later and a
        // plain startService on earlier versions.
        ContextCompat.startForegroundService (this, intent);
    }

    // *
    // * Returns the registered cache for the given file name, or null if there is none.
    // *
    public static AudioCacheMap getCache(String filename) {
        // Returns null both for an empty name and when no cache has been registered yet, because
        // the map does not exist until the first registration.
        if (filename == null || filename.length() == 0 || cachesByName == null) return null;
        return cachesByName.get(filename);
    }

    private boolean isChangedSinceSave() {
        // The comparison is strict: when both times are equal, as they are at 0 before any change,
        // nothing needs saving.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; while that name is empty, startSaver returns without doing
     * anything.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    // *
    // * Tell the client that the requested file is already in the cache.
    // *
    private void broadcastAlreadyInCache(String key, String path) {
        // Sent by requestDownload when it is not asked to overwrite and the cached file exists. It
        // carries the same extras as DOWNLOADED, so clients read the path the same way for both.
        Intent intent = new Intent();
        intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI", key);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (intent);
    }

    // -------------- CALLS ---------------

    // *
    // * Broadcast to any audio download listener that the audio is now in its destination path.
    // *
    final void broadcastDownloaded(String key, String path) {
        // Sent for downloads into the current cache and, through AudioCacheUpdaterReceiver, for
        // downloads that were recorded into another cache.
        Intent intent = new Intent();
        intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI", key);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (intent);
    }

    // *
    // * Save the current cache to the file with the given name.
    // *
    final void saveCache(String filename) {
        // Unlike saveIfChanged, this saves whether or not anything changed. If the name differs
        // from currentFileName, the current cache is also registered under that name.
        startSaver(filename, cache);
    }

    // *
    // * Makes the cache registered under the given file name the current one, creating and loading
    // * it if it isn't registered yet. If merge is set, the previous cache is merged into it.
    // *
    final void activateCache(String filename, boolean merge) {
        // When nothing is registered under the name, a fresh empty cache becomes current at once,
        // is registered, and a load is started; merge has no effect in this branch, and the
        // loader's result arrives later through AudioCacheLoaderReceiver.
        AudioCacheMap instance = getCache (filename);
        if (instance == null) {
            cache = new AudioCacheMap (getCacheCapacity(), cacheListener);
            cache.statusListener = statusListener;
            registerCache (filename, cache);
            loadCache (filename);
        }
        else {
            // Attaching both listeners sends this instance's status changes and deletion results
            // through this service, so they are rebroadcast and counted as changes.
            instance.cacheListener = cacheListener;
            instance.statusListener = statusListener;
            // Merges only from a distinct previous cache, so reactivating the cache that is
            // already current merges nothing.
            if (merge && cache != null && instance != cache) {
                instance.mergeFrom (cache);
            }
            cache = instance;
        }
        // Set after either branch. Downloads requested from now on are tagged with this name, and
        // FileDownloaderReceiver treats results carrying that tag as handled.
        currentFileName = filename;
    }

    // *
    // * Notify all subscribers that a cache load operation has completed.
    // *
    final void broadcastLoaded(String filename) {
        // Sent after the loader reports LOADED for the current file, and after a merge-and-delete
        // load has been folded into the current cache.
        Intent intent = new Intent();
        intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.LOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast (intent);
    }

    // *
    // * Start loading the cache with the given file name, unless it is already being loaded.
    // *
    final void loadCache(String filename) {
        // An empty name is ignored; the LOAD_CACHE action in onStartCommand has already fallen
        // back to currentFileName before calling here.
        if (filename == null || filename.length() == 0) return;
        // A second request for a file that is already loading is dropped until loadingFileName is
        // cleared.
        if (filename.equals(loadingFileName)) return;
        Intent intent = new Intent (this, AudioCacheLoader.class);
        intent.putExtra("com.RaldaRa.FaresKaram.extra.FILENAME", filename);
        loadingFileName = filename;
        // The loader starts with plain startService, while the saver is started as a foreground
        // service.
        startService (intent);
        // A load that starts for the deferred name fulfils that deferral, so the name is cleared
        // here.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Used for cancelled saves and for cancelled loads; in both cases the FILENAME extra carries
     * the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast (intent);
    }

    // *
    // * Broadcast an error without a file.
    // *
    final void broadcastError() {
        // Carries no ERROR_MESSAGE extra. It is used for failed saves, for loads that failed or
        // found no file, and for downloader errors that came without a message.
        Intent intent = new Intent();
        intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // Send an empty file to indicate that there is no id
        //
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FILE", "");
        localBroadcastManager.sendBroadcast (intent);
    }

    // *
    // * Broadcast an error message for the given file.
    // *
    final void broadcastErrorMessage(String file, String message) {
        // Callers pass the item key (the URL) as file here, not a cache file name.
        Intent intent = new Intent();
        intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.ERROR_MESSAGE", message);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FILE", file);
        localBroadcastManager.sendBroadcast (intent);
    }

    // * Answer the question of whether the url key is in the current pending set.
    //
    final boolean isPendingDownload(String key) {
        // A null set means nothing is pending: addPendingDownload creates the set, and the
        // receivers set it back to null once it is emptied.
        if (pendingDownloads == null || key == null) return false;
        return pendingDownloads.contains (key);
    }

    // *
    // * @see requestDownload
    // *
    public final boolean downloadFile(String url) {
        // Same as requestDownload with no overwrite, no autoplay and no autoplay intent.
        return requestDownload(url, false, false, null);
    }

    // *
    // * Delete the cached file of the given url and mark the item as ready again.
    // *
    public final boolean deleteItem(String url) {
        // Returns false without doing anything when there is no cache, the URL is empty, there is
        // no connectivity, or the item is not cached.
        if (cache == null || url == null || url.length() == 0 || !ConnectivityChecker.isConnected() || !cache.isCached(url)) return false;
        String path = cache.getPath(url);
        // An item without a path counts as deleted: the method returns true, and no state changes
        // and no broadcast is sent.
        if (path == null || path.length() == 0) return true;
        // When the file is already gone, the item is unpinned and reset to READY at once, and no
        // DELETED broadcast is sent.
        if (!new File(path).exists()) {
            cache.setPinned (url, false);
            cache.setState (url, CacheItem.ItemState.READY);
            return true;
        }
        // The item is reset only when deletion succeeds, so a failed deletion leaves it pinned and
        // in its current state and only an error is broadcast.
        FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean deleted) {
                if (deleted) {
                    cache.setPinned(url, false);
                    cache.setState(url, CacheItem.ItemState.READY);
                    broadcastDeleted(url, path);
                }
                else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        FileDeleter deleter = new FileDeleter(callback);
        deleter.execute(new String[]{path});
        // Returns true once the deleter has been started; the outcome arrives later as a DELETED
        // or ERROR broadcast.
        return true;
    }

    // *
    // * Tell all subscribers that a cached file has been deleted.
    // *
    final void broadcastDeleted(String uniqueId, String path) {
        Intent intent = new Intent();
        intent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI", uniqueId);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Because this is a set, adding a key that is already there keeps one entry; so a DOWNLOADING
     * event for a key that requestDownload already added adds nothing new.
     */
    private void addPendingDownload(String name) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add (name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every broadcast and every receiver registration below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance (this);
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. This one is low importance, hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel (
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }

        // Replaces the field-initialized cache only when it is null or is the shared EMPTY_CACHE
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getCacheCapacity(), cacheListener);
        }
        // Attaching the status listener makes each item change rebroadcast and mark the cache as
        // changed.
        cache.statusListener = statusListener;


        // Each receiver is registered at most once per instance because of the null check;
        // onDestroy unregisters each one and sets it back to null.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver (fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.RaldaRa.FaresKaram.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("com.RaldaRa.FaresKaram.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("com.RaldaRa.FaresKaram.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver (saverReceiver, filter);
                // Clearing the saving name at registration means no earlier name blocks the first
                // startSaver.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver (loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // AudioCacheUpdater is started by FileDownloaderReceiver for downloads tagged with
            // another cache, and its replies under these actions go to AudioCacheUpdaterReceiver.
            IntentFilter filter = new IntentFilter ("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction ("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction ("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver (updaterReceiver, filter);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is matched against each constant in turn; an action that matches none, like
        // START and SET_ITEM, changes nothing. START_NOT_STICKY means the system does not restart
        // the service after killing it unless start requests are still pending.
        String action = intent.getAction();
        if (action.equals ("com.RaldaRa.FaresKaram.AudioCache.action.START")) {
            // Nothing to do, the service is running now
        }
        else if (action.equals ("com.RaldaRa.FaresKaram.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if there is no current
            // file either, saveCache receives an empty name and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, a save happens only after a new change; for example,
            // lastChangeTime 2000 and lastSaveTime 2500 means no save.
            boolean ifChanged = intent.getBooleanExtra ("com.RaldaRa.FaresKaram.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals ("com.RaldaRa.FaresKaram.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        }
        else if (action.equals ("com.RaldaRa.FaresKaram.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals ("com.RaldaRa.FaresKaram.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra ("com.RaldaRa.FaresKaram.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra ("com.RaldaRa.FaresKaram.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to the downloader, and the receivers send it when a
            // download with AUTOPLAY set finishes.
            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.RaldaRa.FaresKaram.extra.AUTOPLAY_INTENT");
            requestDownload (url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals ("com.RaldaRa.FaresKaram.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI");
            deleteItem (url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns "" when the cache is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    // * Ask the downloader to fetch a single file from a particular URL.
    // *
    // * @return whether the file is already cached, pending or the download was started
    // *
    public final boolean requestDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Already downloading it
        //
        if (isPendingDownload (key)) {
            return true;
        }
        // The pending check runs before the null checks, so a key that is already pending returns
        // true even without a cache; isPendingDownload itself returns false for a null key.
        if (cache == null || key == null || key.length() == 0) {
            return false;
        }

        // Do not download the file if it already exists in the cache
        //
        if (!overwrite && cache.isCached (key)) {
            // The cached file must still exist on disk. If it is gone, execution falls through and
            // the file is downloaded again to a newly allocated path.
            String cachedPath = cache.getPath (key);
            if (new File (cachedPath).exists()) {
                // Setting READY calls statusListener, so the cache also counts as changed and a
                // READY status broadcast goes out before ALREADY_IN_CACHE.
                cache.setState (key, CacheItem.ItemState.READY);
                broadcastAlreadyInCache (key, cachedPath);
                return true;
            }
        }
        // Connectivity is checked only after the cache lookup, so files that are already cached
        // are still reported while offline.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        // Every download that is started goes foreground and raises activeDownloadCount. The
        // receivers count it back down when a pending download ends, and at zero the service saves
        // and leaves the foreground.
        showForegroundNotification (getNotificationBuilder().setContentText ("").build());
        // QUEUED goes out through statusListener as a status broadcast after the service has
        // entered the foreground.
        cache.setState (key, CacheItem.ItemState.QUEUED);
        File cacheDir = new File (cache.getDirectory());
        // mkdirs returns false when the directory already exists; the result is not checked, and a
        // directory that could not be created shows up later in the download.
        cacheDir.mkdirs();
        // The allocated path is stored on the item, and the TO_PATH extra below reads it back from
        // the cache.
        String path = cache.allocatePath (key);
        cache.setPath (key, path);
        Intent intent = new Intent (this, FileDownloader.class);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI", key);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH", cache.getPath (key));
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.AUTOPLAY", autoplay);
        // This tag lets FileDownloaderReceiver tell whether the result belongs to the cache that
        // is current when it arrives; if the client has switched caches by then, the result goes
        // to AudioCacheUpdater instead.
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra ("com.RaldaRa.FaresKaram.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument affects only the cache check above; the downloader is always
        // given false here.
        intent.putExtra ("com.RaldaRa.FaresKaram.extra.OVERWRITE", false);
        ArrayList<String> invalidTypes = new ArrayList<>();
        // Reject HTML responses such as error pages
        //
        invalidTypes.add ("text/html");
        intent.putStringArrayListExtra ("com.RaldaRa.FaresKaram.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
        startService (intent);
        // The key is added only after the downloader has been started, so a request that returned
        // false above never appears as pending.
        addPendingDownload (key);
        return true;
    }

    // *
    // * Relay a state change to the cache.
    // *
    public final void setItemState(String key, CacheItem.ItemState itemState) {
        // These delegating setters do nothing once the cache is null, as after onDestroy.
        if (cache != null) {
            cache.setState (key, itemState);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize (key, size);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.ItemState itemState) {
        if (cache != null) {
            cache.setSizeAndState (key, size, itemState);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned (key, pinned);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no cache, so callers always get an
     * item.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem (key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked (key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached (key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath (key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (cache != null) {
            return cache.getFileName (key);
        }
        return "";
    }

    // *
    // * Unregister the receivers, save the cache if it has changed and release it.
    // *
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no downloader, saver or loader result arrives
        // while the cache is being released below.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver (fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs before the reference is dropped: startSaver registers the cache under
        // currentFileName, so the saver can still find it through getCache after this service lets
        // go of it.
        saveIfChanged();
        if (cache != null) {
            // The cache stays in the static registry, so detaching both listeners stops it from
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing beyond the default handling; the cache is not trimmed when memory is low.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<> (this);
    }


    /**
     * Handles loader results. LOADED either activates the file as the current cache or, with
     * MERGE_AND_DELETE, folds it into the current cache and removes the file; the other outcomes
     * clear the loading name and tell clients.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // *
        // * Activates a loaded cache, or merges it into the current cache and deletes its file.
        // *
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
                // MERGE_AND_DELETE marks a load whose file is folded into the current cache and
                // then removed, instead of being activated.
                boolean mergeAndDelete = intent.getBooleanExtra ("com.RaldaRa.FaresKaram.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // The current file can't be merged into itself
                    //
                    if (filename.equals (currentFileName)) {
                        return;
                    }
                    // The loaded cache must be registered under its file name; if it is not, the
                    // message is ignored.
                    AudioCacheMap instance = getCache (filename);
                    if (instance == null) return;
                    instance.cacheListener = cacheListener;
                    instance.statusListener = statusListener;
                    // The current cache's items are merged into the loaded instance, which then
                    // becomes current and is registered under the current name. The loaded file's
                    // contents therefore live on under currentFileName.
                    if (instance != cache && cache != null) {
                        instance.mergeFrom (cache);
                    }
                    cache = instance;
                    registerCache (currentFileName, cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath (filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The deletion result is ignored, so a file that could not be deleted is
                        // neither reported nor retried.
                        FileDeleter deleter = new FileDeleter (new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {}
                        });
                        deleter.execute (new String[]{path});
                    }
                    // Recorded in preferences as not found, whether or not the file existed or its
                    // deletion succeeded.
                    markNotFound (AudioCacheService.this, filename);
                    // The name is dropped from the registry because its items now belong to the
                    // current cache; the empty-name check always passes here because of the
                    // earlier return.
                    if (filename.length() > 0 && cachesByName != null) {
                        cachesByName.remove (filename);
                    }
                    // Counting the merge as a change makes the next saveIfChanged write the
                    // combined cache under the current name.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded (filename);
                }
                else {
                    // A plain load is applied only if its file is still current; a result for a
                    // file the client has switched away from is dropped, and loadingFileName stays
                    // set.
                    if (filename != null && filename.equals (currentFileName)) {
                        // The loaded instance is found in the registry, gets the listeners, and
                        // receives the previous cache's items before it becomes current.
                        activateCache (filename, true);
                        if (filename != null && filename.length() > 0 && filename.equals (pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded (filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
                // Only a cancellation of the load in progress is reported; stale cancellations are
                // ignored.
                if (filename != null && filename.equals (loadingFileName)) {
                    broadcastCancelled (filename);
                    loadingFileName = "";
                }
            }
            else if ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
                // In merge-and-delete mode a missing file is only recorded in preferences; no
                // error reaches clients and loadingFileName is left as it is.
                if (intent.getBooleanExtra ("com.RaldaRa.FaresKaram.extra.MERGE_AND_DELETE", false)) {
                    markNotFound (AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals (loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.RaldaRa.FaresKaram.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
                // Errors from merge-and-delete loads, and errors for files other than the one
                // loading, are not reported.
                if (!intent.getBooleanExtra ("com.RaldaRa.FaresKaram.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals (loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the file being saved: SAVED, CANCELLED and ERROR each clear
     * savingFileName and then start any load that was deferred while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RaldaRa.FaresKaram.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. Only SAVED
                // updates lastSaveTime, so after a cancelled or failed save the cache still counts
                // as changed and is saved again later. The save holds the changes made before it
                // started, so a change made while it ran still counts.
                if (filename == null || !filename.equals (savingFileName)) return;
                lastSaveTime = saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.SAVED");
                savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra ("com.RaldaRa.FaresKaram.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast (savedIntent);
                savingFileName = "";
                // loadCache clears pendingFileName itself, but it returns early when that file is
                // already loading; the assignment after the call clears the name in that case too.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache (pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.RaldaRa.FaresKaram.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
                if (filename == null || !filename.equals (savingFileName)) return;
                broadcastCancelled (filename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache (pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.RaldaRa.FaresKaram.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FILENAME");
                if (filename == null || !filename.equals (savingFileName)) return;
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache (pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that were recorded into another cache.
     * The SAVED reply may send the autoplay intent and announce the download, and every reply
     * counts a pending download back down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
                String from = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.KEY");
                if (from == null || from.length() == 0) return;
                String to = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.PATH");
                boolean autoplay = intent.getBooleanExtra ("com.RaldaRa.FaresKaram.extra.AUTOPLAY", false);
                if(autoplay){
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra ("com.RaldaRa.FaresKaram.extra.AUTOPLAY_INTENT");
                    if(autoplayPendingIntent != null){
                        try {
                            // A PendingIntent cancelled by its creator throws CanceledException;
                            // it is ignored, and the download is still announced.
                            autoplayPendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignore)
                        {
                        }
                    }
                }
                // Only keys this service has pending are counted down; any other key is just
                // announced as downloaded.
                if (isPendingDownload (from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded (from, to);
                    // For example, with two downloads running the count is 2: the first to end
                    // brings it to 1 and the service stays in the foreground; the second brings it
                    // to 0, saves if changed, and stopForeground(true) also removes the
                    // notification.
                    activeDownloadCount --;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
                else {
                    broadcastDownloaded (from, to);
                }
            }
            else if ("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                String from = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.KEY");
                // Cancellations for keys that are not pending are ignored, so the count drops only
                // for downloads this service tracked.
                if (from == null || from.length() == 0 || !isPendingDownload (from)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove (from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloadCount --;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground (true);
                }
            }
            else if ("com.RaldaRa.FaresKaram.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                String from = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.KEY");
                // Like CANCELLED, an error is counted down only for pending keys; nothing is
                // broadcast to clients here.
                if (from == null || from.length() == 0 || !isPendingDownload (from)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove (from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloadCount --;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground (true);
                }
            }
        }
    }

    /**
     * Routes downloader events. An event is handled when its cache tag equals currentFileName, and
     * events for keys the current cache tracks are processed too; the four event blocks are
     * separate ifs, but each intent carries one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // * Filter on events for downloads of the current cache or tracked items and route them
        // *
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.AUDIO_CACHE_FILENAME");
            // A null tag or a tag naming another cache makes handled false, and the event then
            // depends on cache.isTracked.
            boolean handled = filename != null && filename.equals (currentFileName);
            if ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                String key = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI");
                if (key == null || key.length() == 0) return;

                // * First check if we're handling it at all
                if (!handled && !cache.isTracked(key)) return;
                String path = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH");
                // Adding the key here lets the later DOWNLOADED, CANCELLED or ERROR event treat it
                // as pending.
                cache.setState (key, CacheItem.ItemState.DOWNLOADING);
                addPendingDownload (key);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI", key);
                downloadingIntent.putExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast (downloadingIntent);
            }
            if ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                String key = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (handled || cache.isTracked(key)) {
                    String path = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH");

                    // Pinning and the DOWNLOADED state both go through statusListener, so the
                    // cache counts as changed and the save at count zero includes them.
                    cache.setPinned (key, true);
                    cache.setState (key, CacheItem.ItemState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.RaldaRa.FaresKaram.extra.AUTOPLAY", false);
                    if(autoplay){
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.RaldaRa.FaresKaram.extra.AUTOPLAY_INTENT");
                            if(autoplayPendingIntent != null){
                                try {
                                    autoplayPendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore){
                                }
                            }
                    }
                    // Computed before the key is removed from pendingDownloads below, because
                    // afterwards isPendingDownload would always return false for it.
                    boolean pendingJob = handled || isPendingDownload (key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove (key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded (key, path);
                    if (pendingJob) {
                        activeDownloadCount --;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
                // Results tagged for another cache go to AudioCacheUpdater with cache name, key
                // and path. A key that is tracked by the current cache but tagged for another one
                // passes through both the block above and this branch.
                if (handled) {}
                else {
                    // Downloads of another cache are recorded by the updater
                    String path = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
                    {
                        Intent updaterIntent = new Intent("com.RaldaRa.FaresKaram.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null)
                        {
                            // Copying the original extras passes AUTOPLAY and AUTOPLAY_INTENT on
                            // to the updater along with the rest.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.RaldaRa.FaresKaram.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.RaldaRa.FaresKaram.extra.KEY", key);
                        updaterIntent.putExtra("com.RaldaRa.FaresKaram.extra.PATH", path);

                        // Started as a foreground service, like the saver, through ContextCompat.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String key = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                // * First check if we're handling it at all
                if (!handled && !cache.isTracked(key)) return;
                // Missing extras default to 0; setProgress(0, 0, false) hides the progress bar.
                // The int casts keep only the low 32 bits, so sizes above Integer.MAX_VALUE wrap.
                long current = intent.getLongExtra ("com.RaldaRa.FaresKaram.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra ("com.RaldaRa.FaresKaram.extra.TOTAL_BYTES", 0L);
                String to = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.TO_PATH");
                // Show only the file name of the destination path
                String label = "";
                if (to != null) {
                    label = to;
                    // For example, "/data/files/track.mp3" becomes "track.mp3". A backslash is
                    // looked for only when there is no slash, and a path with neither stays whole.
                    int lastIndex = label.lastIndexOf ('/');
                    if (lastIndex < 0) {
                        lastIndex = label.lastIndexOf ('\\');
                    }
                    if (lastIndex >= 0) {
                        label = label.substring (lastIndex + 1);
                    }
                }
                // Posting under the same id that startForeground used updates the foreground
                // notification in place.
                NotificationCompat.Builder builder = getNotificationBuilder().setContentText (label).setProgress ((int) total, (int) current, false);
                Notification notification = builder.build();

                // Reflect the notification status
                notificationManager.notify (R.id.audio_download_notification, notification);
            }
            if ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String key = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                // A cancelled handled or tracked item is set to CANCELLED; the count drops only if
                // the download was tagged for the current cache or still pending.
                if (handled || cache.isTracked(key)) {
                    cache.setState (key, CacheItem.ItemState.CANCELLED);
                    if (handled || isPendingDownload (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount --;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }
            if ("com.RaldaRa.FaresKaram.FileDownloader.broadcast.ERROR".equals (action)) {
                String key = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (handled || cache.isTracked(key)) {
                    cache.setState (key, CacheItem.ItemState.ERROR);
                    String message = intent.getStringExtra ("com.RaldaRa.FaresKaram.extra.ERROR_MESSAGE");

                    // With a message, the ERROR broadcast carries it and names the key as FILE;
                    // without one, broadcastError sends an empty FILE.
                    if (message == null || message.length() == 0) {
                        broadcastError();
                    }
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction ("com.RaldaRa.FaresKaram.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra ("com.RaldaRa.FaresKaram.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra ("com.RaldaRa.FaresKaram.extra.FILE", key);
                        localBroadcastManager.sendBroadcast (errorIntent);
                    }
                    // The pending check comes after the error broadcast, so clients hear of the
                    // error even when nothing is counted down.
                    if (handled || isPendingDownload (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount --;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }
}
