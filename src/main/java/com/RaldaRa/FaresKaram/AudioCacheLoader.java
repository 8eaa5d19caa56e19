package com.RaldaRa.FaresKaram;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into the cache that AudioCacheService registered under that name,
 * or into a new cache that it registers once the file is read. Sends
 * AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void handle(Intent intent) {
        String filename = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            sendResult("ERROR", intent);
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean registered = cache != null;
        if (!registered) {
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        }
        try {
            cache.load(this, filename, task);
            if (task.isCancelled()) {
                sendResult("CANCELLED", intent);
                return;
            }
            if (!registered) {
                AudioCacheService.registerCache(filename, cache);
            }
            sendResult("LOADED", intent);
        } catch (FileNotFoundException e) {
            sendResult("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("ERROR", intent);
        }
    }
}
