/*
 * Declares the operations a bound client calls by key (the audio URI, as AudioCacheMap keys
 * items), plus one listener that hears item status changes.
 */
package com.miletia.pigeonsounds;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a bound client.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap.setStatus calls such a listener on the thread that set the status, after its
     * lock is released, with the key and the new status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean bOverwrite, boolean bAutoPlay, PendingIntent autoPlayIntent);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemKey(String path);

    String getCacheDirectory();

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemStatusProgress(String key, int progress, CacheItem.Status status);

    void setStatusListener(StatusListener listener);
}
