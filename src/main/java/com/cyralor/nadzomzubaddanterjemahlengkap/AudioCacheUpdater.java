package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded at PATH in the cache registered as AUDIO_CACHE_FILENAME, else in the one on disk,
 * and that file is written. Answers SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void work(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(fileName);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            cache.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            send("SAVED", request);
        } catch (IOException e) {
            send("ERROR", request);
        }
    }
}
