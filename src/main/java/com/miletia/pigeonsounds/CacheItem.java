/*
 * Plain mutable holder whose fields AudioCacheMap changes under its own lock. Only path,
 * downloaded and status go into the cache file; progress lives in memory and starts at 0.
 */
package com.miletia.pigeonsounds;

/**
 * One cached audio file: where it is stored, whether it has been downloaded there, its status and
 * its download progress.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    // No path, not downloaded, READY
    public static CacheItem empty() {
        return new CacheItem();
    }
}
