/*
 * Saves on the IntentService worker thread while the service is in the foreground. onStartCommand
 * promotes the service before each request is queued, and onHandleIntent writes, replies and then
 * leaves the foreground. save and reply are shared with AudioCacheLoader, AudioCacheUpdater and
 * FileDownloader; notification is also used by AudioCacheUpdater.
 */
package com.miletia.pigeonsounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME into the app's private file of that name,
 * then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The foreground notification of the services that write cache files
    static Notification notification(final Context context) {
        // Uses the "audio_cache" channel and is ongoing, so the user can't swipe it away while the
        // service is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
    }

    static void save(final Context context, final String filename, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's content rather than appending. The stream is closed
        // even when writeTo throws.
        try (OutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(outputStream);
        }
    }

    // Broadcasts intentObj with the extras of the request it answers
    static void reply(final Context context, final Intent intentObj, final Intent request) {
        // Receivers' intent filters must list the DEFAULT category for this broadcast to match
        // them.
        intentObj.addCategory("android.intent.category.DEFAULT");
        // All of the request's extras are copied, so answers carry FILENAME, KEY, FROM_URI and the
        // like back to the receiver; an extra of the same name already on intentObj is
        // overwritten.
        intentObj.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentObj);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the request is queued. Id 1 here and 2 in
        // AudioCacheUpdater keep the two notifications apart.
        this.startForeground(1, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
        // With no map registered under the name there is nothing to write, and the reply stays
        // ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.miletia.pigeonsounds.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                action = "com.miletia.pigeonsounds.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ioException) {
            }
        }
        reply(this, new Intent(action), intent);
        // Passing true also removes the notification.
        this.stopForeground(true);
    }
}
