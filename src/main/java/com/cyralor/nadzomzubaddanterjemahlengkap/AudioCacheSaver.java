package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's file of that name. Answers SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void work(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            send("ERROR", request);
            return;
        }
        try {
            cache.save(getFileStreamPath(fileName));
            send("SAVED", request);
        } catch (IOException e) {
            send("ERROR", request);
        }
    }
}
