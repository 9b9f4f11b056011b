/*
 * Declares the calls a bound client makes on the audio cache: starting downloads, querying or
 * deleting cached entries, and setting an item's status, position, size and downloaded flag. Every
 * call is keyed by source URI except deleteCached, which takes a file name.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through ServiceBinder) may call.
 */
public interface AudioCacheController {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this with the source URI as key, right after it stores the
         * new status.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    boolean download(String fromUri, boolean allowRedownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadSimple(String fromUri);

    boolean deleteCached(String fileName);

    CacheItem getItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemStatusAt(String fromUri, int position, CacheItem.Status status);

    void setItemSize(String fromUri, int fileSize);

    void setItemFlag(String fromUri, boolean flag);
}
