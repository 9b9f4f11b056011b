package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap and registers it under that name.
 * Answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with FILENAME and MERGE_AND_DELETE as
 * given.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void work(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            send("FILE_NOT_FOUND", request);
            return;
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            cache.load(file);
        } catch (IOException e) {
            send("ERROR", request);
            return;
        }
        if (cancelled) {
            send("CANCELLED", request);
            return;
        }
        AudioCacheService.registerCache(fileName, cache);
        send("LOADED", request);
    }
}
