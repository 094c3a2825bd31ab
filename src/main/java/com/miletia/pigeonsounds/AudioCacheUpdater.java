/*
 * Handles one request at a time on the IntentService worker, in the foreground under notification
 * id 2. It picks a map, records the finished download in it and writes it with
 * AudioCacheSaver.save. A registered map is changed in place, so a statusListener set on it hears
 * DOWNLOADED. Otherwise AudioCacheLoader.load reads the file, and a missing file gives a fresh
 * map.
 */
package com.miletia.pigeonsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one, and writes that file back. The map registered under the name is used when there is one,
 * else the file, else a new map. Broadcasts SAVED, or ERROR when the file can't be read or written,
 * with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(2, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.miletia.pigeonsounds.extra.KEY");
        String action = "com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A map read here is not registered, so the change exists only in the file
                    // written below.
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException fileNotFoundException) {
                    // No file yet: start from an empty map, which save then creates as the file.
                    map = new AudioCacheMap(AudioCacheService.capacity(), null);
                }
            }
            // Path, flag and status are set in three separately locked calls.
            map.setPath(key, intent.getStringExtra("com.miletia.pigeonsounds.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            action = "com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException ioException) {
        }
        // The reply carries the request's KEY and PATH back.
        AudioCacheSaver.reply(this, new Intent(action), intent);
        this.stopForeground(true);
    }
}
