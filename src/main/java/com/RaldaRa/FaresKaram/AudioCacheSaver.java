package com.RaldaRa.FaresKaram;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to the app's file of that
 * name, and sends AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void handle(Intent intent) {
        String filename = intent.getStringExtra("com.RaldaRa.FaresKaram.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            sendResult("ERROR", intent);
            return;
        }
        try {
            cache.save(this, filename, task);
            sendResult(task.isCancelled() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("ERROR", intent);
        }
    }
}
