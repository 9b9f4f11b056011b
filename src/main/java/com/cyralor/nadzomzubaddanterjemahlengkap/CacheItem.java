package com.cyralor.nadzomzubaddanterjemahlengkap;

/**
 * One entry of an AudioCacheMap: where the audio of a source URI is stored and how far its
 * download got. AudioCacheMap keeps these fields; readers get them through getItem.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    /** True once the file at path holds the whole download. */
    public boolean flag;
    public Status status = Status.READY;
    /** Position last given with setStatusAt, -1 when none was given. */
    public int position = -1;

    /** A new item that is in no cache, answered for unknown keys. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
