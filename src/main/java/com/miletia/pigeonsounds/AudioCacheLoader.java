/*
 * Runs on the IntentService worker thread, one request at a time. load builds an AudioCacheMap and
 * fills it with readFrom, and the result is registered through AudioCacheService.putCacheMap.
 * reply then broadcasts the outcome locally with the request's extras copied in.
 */
package com.miletia.pigeonsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name
 * and broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR when it can't be read. Each
 * carries FILENAME and MERGE_AND_DELETE as they were given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater, which tells a missing file apart from other read errors by
     * FileNotFoundException. The map has no delete callback, so an item evicted while reading
     * still has its file deleted, but nobody is told.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.capacity(), null);
        try (InputStream inputStream = context.openFileInput(filename)) {
            map.readFrom(inputStream);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
        String action;
        try {
            AudioCacheService.putCacheMap(filename, load(this, filename));
            action = "com.miletia.pigeonsounds.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException fileNotFoundException) {
            action = "com.miletia.pigeonsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ioException) {
            action = "com.miletia.pigeonsounds.AudioCacheLoader.broadcast.ERROR";
        }
        // Every outcome gets exactly one broadcast, and receivers match it to its request by the
        // copied FILENAME.
        AudioCacheSaver.reply(this, new Intent(action), intent);
    }
}
