package com.RaldaRa.FaresKaram;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URL key, at most capacity of them. Adding an item past the capacity drops the
 * least recently used one that is neither pinned nor being downloaded, and deletes its file. The
 * service, the loader, the saver and the updater use a map from different threads, so every access
 * is synchronized; the listeners are called outside the lock.
 */
public class AudioCacheMap {
    // * Placeholder for a cache that has not been created yet
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    // * Told when the map deletes a file itself
    interface CacheListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    // * Version of the saved file format
    private static final int FILE_VERSION = 1;

    AudioCacheApi.StatusListener statusListener;
    CacheListener cacheListener;

    private final int capacity;
    // * In access order, so the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, CacheListener cacheListener) {
        this.capacity = capacity;
        this.cacheListener = cacheListener;
    }

    // *
    // * Downloaded files of every cache are kept in one folder of the external storage.
    // *
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "FaresKaram/audio").getPath();
    }

    // *
    // * A new path in the cache directory for the file of the given key, named after the last
    // * segment of the URL and made unique by the key's hash.
    // *
    public String allocatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), String.format("%08x-%s", key.hashCode(), name));
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), String.format("%08x-%d-%s", key.hashCode(), i, name));
        }
        return file.getPath();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    // *
    // * A key is cached when its file was downloaded whole. The file itself is not checked.
    // *
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.success && item.path.length() > 0;
    }

    // *
    // * A copy of the item, or an empty item for a key that is not tracked.
    // *
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            track(key).path = path;
        }
        trim();
    }

    public void setSize(String key, int size) {
        synchronized (this) {
            track(key).size = size;
        }
        trim();
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            track(key).pinned = pinned;
        }
        trim();
    }

    public void setSuccess(String key, boolean success) {
        synchronized (this) {
            track(key).success = success;
        }
        trim();
    }

    public void setSizeAndState(String key, int size, CacheItem.ItemState state) {
        synchronized (this) {
            track(key).size = size;
        }
        setState(key, state);
    }

    // *
    // * A finished download marks the file whole; a new, failed or cancelled one marks it not.
    // * READY leaves it as it is. The status listener is told when the state changes.
    // *
    public void setState(String key, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(key);
            changed = item.state != state;
            item.state = state;
            if (state != CacheItem.ItemState.READY) {
                item.success = state == CacheItem.ItemState.DOWNLOADED;
            }
        }
        trim();
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    // *
    // * Takes the items of the other cache that this one lacks, or that are cached there and not
    // * here.
    // *
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.success && entry.getValue().success) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    // *
    // * Reads the items saved in the app's file of the given name into this cache. A cancelled load
    // * leaves the cache as it was.
    // *
    // * @throws java.io.FileNotFoundException when there is no such file
    // *
    public void load(Context context, String name, Cancellable cancellable) throws IOException {
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + name);
            }
            for (int count = in.readInt(); count > 0; count--) {
                if (cancellable.isCancelled()) return;
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.success = in.readBoolean();
                loaded.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown item state in " + name, e);
        }
        if (cancellable.isCancelled()) return;
        synchronized (this) {
            items.putAll(loaded);
        }
        trim();
    }

    // *
    // * Writes the items to the app's file of the given name. The file is replaced only by a save
    // * that was not cancelled.
    // *
    public void save(Context context, String name, Cancellable cancellable) throws IOException {
        Map<String, CacheItem> saved = snapshot();
        String partName = name + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(saved.size());
            for (Map.Entry<String, CacheItem> entry : saved.entrySet()) {
                if (cancellable.isCancelled()) break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeBoolean(item.success);
            }
        }
        File part = context.getFileStreamPath(partName);
        if (cancellable.isCancelled()) {
            part.delete();
        } else if (!part.renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Unable to write " + name);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // * The item of the key, added when missing. Called with the lock held.
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // *
    // * Drops least recently used items past the capacity, deleting their files, and tells the
    // * cache listener of each file.
    // *
    private void trim() {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                CacheItem item = entry.getValue();
                if (item.pinned || item.state == CacheItem.ItemState.QUEUED || item.state == CacheItem.ItemState.DOWNLOADING) {
                    continue;
                }
                iterator.remove();
                if (item.path.length() > 0 && new File(item.path).exists()) {
                    dropped.add(new String[]{entry.getKey(), item.path});
                }
            }
        }
        for (String[] file : dropped) {
            boolean deleted = new File(file[1]).delete();
            CacheListener listener = cacheListener;
            if (listener != null) {
                listener.onFileDeleted(file[0], file[1], deleted);
            }
        }
    }
}
