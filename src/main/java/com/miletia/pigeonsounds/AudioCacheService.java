/*
 * Keeps an in-memory cache of audio items keyed by source URI, each with a download flag, a local
 * path, a status and a progress value, and persists that cache under a file name. Requests arrive
 * as started-service actions or as calls from bound clients. The service passes the work to helper
 * services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results
 * come back as local broadcasts, which four inner receivers registered in onCreate turn into
 * status updates, pending-set and foreground-counter changes, and AudioCache broadcasts. Every
 * status change stamps lastChangeTime and a confirmed save stamps lastSaveTime, and comparing the
 * two decides whether a save is needed. A static table shares cache maps by file name, and the
 * current map is swapped in and out of it as the active file changes.
 */
package com.miletia.pigeonsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this same instance through the LocalBinder returned by onBind, and started
 * commands reach it too, so both paths read and change the one current cache held in the cache
 * field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // Cache maps shared by file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Given to every map this service creates or adopts. It turns a delete result reported by the
     * map into a DELETED broadcast, or into an ERROR broadcast whose message is the localized text
     * with the file name filled in.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String key, final String filename, final boolean bSuccess) {
            if (bSuccess) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * statusListener is attached in onCreate, not here.
     */
    AudioCacheMap cache = new AudioCacheMap(capacity(), deleteCallback);
    /**
     * Attached to whichever map becomes current, in onCreate, setCurrentFile and the merge branch
     * of the loader receiver, and detached in onDestroy. For each status change it stamps the
     * change time, broadcasts STATUS_CHANGE with the status name and the item key, and then
     * forwards the change to the external listener if one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            // This stamp is the only record of a change. Without it, saveIfNeeded and SAVE_CACHE
            // with ONLY_IF_CHANGED would not notice status changes.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.miletia.pigeonsounds.extra.STATUS", status.name());
            intent.putExtra("com.miletia.pigeonsounds.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name under which the current cache is stored. It stays empty until setCurrentFile runs. It
     * fills in a missing FILENAME extra for save and load, and each download request is tagged
     * with it so FileDownloaderReceiver can tell whether a result belongs to the current cache.
     */
    String currentFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight. loadCache will not start a second load for the same name, loader
     * results for CANCELLED, FILE_NOT_FOUND and ERROR are matched against it, and each accepted
     * result resets it to "".
     */
    private String loadingFileName;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads started here or reported as DOWNLOADING. The set is created lazily and put
     * back to null each time it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * A load to run once the save in flight ends. Each saver result that matches savingFileName
     * starts a load of this name when it is non-empty and then clears it.
     */
    private String pendingLoadFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight. startSaving refuses a second save for the same name until a
     * matching SAVED, CANCELLED or ERROR broadcast resets it to "".
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Number of foreground download requests that have not yet ended. showForegroundNotification
     * adds one, and each end event for a download of this service takes one away and clamps the
     * count at zero. Reaching zero triggers saveIfNeeded and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last status change. Both stamps start at 0, so nothing counts
     * as unsaved until the first change is stamped.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Every map this service creates gets this same capacity argument, 1024.
     */
    static int capacity() {
        return 1024;
    }

    /**
     * Each call counts one more download. startForeground reuses the single notification id, so
     * repeated calls replace the one notification instead of adding more.
     */
    private void showForegroundNotification(final Notification notification) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    // Registers the map under the file name, or removes the entry when the map is null
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        // A null or empty name is ignored entirely, so neither a put nor a remove happens for it.
        if ((filename != null) && (filename.length() > 0)) {
            // The table is created lazily on the first non-empty name. ConcurrentHashMap rejects
            // null keys and values, which the checks around these calls never pass.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
                return;
            }
            cacheMaps.remove(filename);
        }
    }

    /**
     * filename must not be null, while an empty name gives false. The key is "notfound_" plus the
     * name, for example "notfound_a.cache".
     */
    static boolean isNotFound(final Context context, final String filename) {
        // Reads the preferences file that markNotFound writes. A key that was never written
        // defaults to false.
        boolean bNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                bNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return bNotFound;
    }

    /**
     * Needs a non-empty name and a map, and skips the call while a save of the same name is in
     * flight. For example, two calls for "a.cache" in a row start one saver, and the second is
     * ignored until a saver result for "a.cache" clears savingFileName. The map is put in the
     * static table before the saver starts, because the intent carries only the file name.
     */
    private void startSaving(final String filename, final AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.miletia.pigeonsounds.extra.FILENAME", filename);
            this.savingFileName = filename;
            // Started on the foreground-service path. On Android 8 and later this requires
            // AudioCacheSaver to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has ever been registered, and for a
     * name with no entry.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        return (filename != null) && (filename.length() > 0) && (cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Sets the flag that isNotFound reads. apply updates the in-memory preferences at once and
     * writes to disk later, so an isNotFound call right after this one already sees true.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Saves the current cache if it changed since the last save
    private void saveIfNeeded() {
        // Saves under currentFileName. When that name is empty, startSaving does nothing.
        if (hasUnsavedChanges()) {
            startSaving(this.currentFileName, this.cache);
        }
    }

    /**
     * Sent by download instead of starting a transfer when the item is flagged as downloaded and
     * its file still exists on disk.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miletia.pigeonsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.pigeonsounds.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict. With a change stamped at 1000 and a save at 1500 this gives false,
     * and a later change stamped at 2000 gives true.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * One builder is created and reused, so setContentText and setProgress in later calls change
     * the same builder. Its channel id "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    // Returns the part of the path after the last '/' or '\'
    static String getFileName(String path) {
        // A null path gives "". The forward slash is searched first, and the backslash only when
        // the path has no '/'. For example, "dir/sub/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives
        // "b.mp3", "a.mp3" comes back unchanged and "dir/" gives "".
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * Being a set, a URI added by download and again by the DOWNLOADING broadcast is held only
     * once.
     */
    private void addPendingDownload(final String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    // Saves the current cache to the given file
    final void saveCache(final String filename) {
        // The name may differ from currentFileName. startSaving then also registers the current
        // map in the static table under that name.
        startSaving(filename, this.cache);
    }

    // Forwards the status changes of the cache to the listener, or to none when it is null
    public final void setStatusListener(final AudioCacheApi.StatusListener listener) {
        // The listener is called after the STATUS_CHANGE broadcast for the same change has been
        // sent.
        this.statusListener = listener;
    }

    // Update item progress
    public final void setItemProgress(final String key, final int progress) {
        // The item setters pass straight through to the current map. After onDestroy sets cache to
        // null, they do nothing.
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    // Update item status and progress
    public final void setItemStatusProgress(final String key, final int progress, final CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressStatus(key, progress, status);
        }
    }

    // Update item status
    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    // Broadcasts DOWNLOADED
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miletia.pigeonsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.pigeonsounds.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Switches to this cache
    @SuppressWarnings("SameParameterValue")
    final void setCurrentFile(final String filename, final boolean populateFromOldCache) {
        // When no map is registered under the name, a fresh empty map becomes current and a load
        // from disk starts. The LOADED result calls this method again and takes whatever map is
        // registered under the name by then. When a map already exists, it gets this service's
        // callbacks, can receive the old cache's items through mergeFrom, and becomes current.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cache = new AudioCacheMap(capacity(), this.deleteCallback);
            this.cache.statusListener = this.cacheStatusListener;
            putCacheMap(filename, this.cache);
            // Loading runs asynchronously, so until LOADED arrives the current cache is the empty
            // map created above.
            this.loadCache(filename);
        } else {
            map.deleteCallback = this.deleteCallback;
            map.statusListener = this.cacheStatusListener;
            // The identity check prevents merging a map into itself, as happens when the map found
            // here is already the current one.
            if (populateFromOldCache && (this.cache != null) && (map != this.cache)) {
                map.mergeFrom(this.cache);
            }
            this.cache = map;
        }
        // The name is set only after the switch. The loader receiver accepts a LOADED result only
        // for this name, so it must be set for the pending load to be taken up.
        this.currentFileName = filename;
    }

    // Downloads the file and broadcasts result
    public final boolean download(final String fromUri, final boolean bOverwrite, final boolean bAutoPlay, final PendingIntent autoPlayIntent) {
        // Returns true in three cases: the URI is already pending, it is cached with its file
        // present, or a download was started. It returns false when there is no cache, when the
        // URI is null or empty, or when there is no connection. Checking pending first means a
        // second request for a URI in flight starts no second downloader and adds no second
        // foreground count.
        if (isPending(fromUri)) {
            return true;
        }
        if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // With bOverwrite set, the cached copy is never reused. An item that is flagged as
            // downloaded but whose file is gone also falls through and is downloaded again to a
            // new path.
            if (!bOverwrite && this.cache.isDownloaded(fromUri)) {
                final String toPath = this.cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored. When the directory already exists it returns
                // false and nothing changes.
                new File(this.cache.getDirectory()).mkdirs();
                // A fresh path is created and stored before the intent is built, so the TO_PATH
                // extra below reads back exactly the path just stored.
                final String newPath = this.cache.createPath(fromUri);
                this.cache.setPath(fromUri, newPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.miletia.pigeonsounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.miletia.pigeonsounds.extra.TO_PATH", this.cache.getPath(fromUri));
                intent.putExtra("com.miletia.pigeonsounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miletia.pigeonsounds.extra.AUTOPLAY", bAutoPlay);
                // The downloader broadcasts report this tag back as AUDIO_CACHE_FILENAME. If
                // another cache has become current by then, the result takes the AudioCacheUpdater
                // path in FileDownloaderReceiver.
                intent.putExtra("com.miletia.pigeonsounds.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.miletia.pigeonsounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.miletia.pigeonsounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.miletia.pigeonsounds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.miletia.pigeonsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started request enters the foreground, so that its end event leaves it.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The foreground count rises before the downloader starts, and the URI becomes
                // pending right after. Each end event handled by the receivers then undoes both.
                this.startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" once onDestroy has cleared the cache.
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * Ignores a null or empty name and a repeat of the load in flight. Starting a load that was
     * queued in pendingLoadFileName also clears that queue entry, so it does not run a second time
     * after a save.
     */
    final void loadCache(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.miletia.pigeonsounds.extra.FILENAME", filename);
                this.loadingFileName = filename;
                this.startService(intent);
                if (filename.equals(this.pendingLoadFileName)) {
                    this.pendingLoadFileName = "";
                }
            }
        }
    }

    // Broadcasts DELETED
    final void broadcastDeleted(final String fromUri, final String toPath) {
        // Called both by deleteCallback and by the asynchronous result in deleteItem.
        Intent intent = new Intent();
        intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miletia.pigeonsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.pigeonsounds.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Set item flag
    public final void setItemFlag(final String key, final boolean flag) {
        // The flag is the item's downloaded flag, the same one isCached reads.
        if (this.cache != null) {
            this.cache.setDownloaded(key, flag);
        }
    }

    // Broadcasts ERROR
    final void broadcastError() {
        // The FILE extra is empty, so receivers cannot tie this error to an item. It is used for
        // saver and loader failures and for downloader errors that carry no message.
        Intent intent = new Intent();
        intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miletia.pigeonsounds.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts ERROR with the error message
    final void broadcastErrorMessage(final String key, final String message) {
        // Unlike broadcastError, this carries the item key in FILE along with the message text.
        Intent intent = new Intent();
        intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miletia.pigeonsounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miletia.pigeonsounds.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key, or no pending set at all, gives false.
     */
    final boolean isPending(final String key) {
        return (this.pendingDownloads != null) && (key != null) && this.pendingDownloads.contains(key);
    }

    // Downloads a file
    public final boolean downloadItem(final String key) {
        // Asks for no overwrite, no autoplay and no autoplay intent, so an item already cached
        // with its file present is only reported ALREADY_IN_CACHE.
        return this.download(key, false, false, null);
    }

    // Deletes the cached file of the item
    public final boolean deleteItem(final String key) {
        // Proceeds only with a cache, a non-empty key, a connection, and the item flagged as
        // downloaded, and then returns true even when its stored path is empty. A file present on
        // disk is deleted asynchronously. A file already missing has its flag and status reset at
        // once, with no DELETED broadcast.
        if ((this.cache != null) && (key != null) && (key.length() > 0) && ConnectivityChecker.isConnected() && this.cache.isDownloaded(key)) {
            final String filename = this.cache.getPath(key);
            if ((filename != null) && (filename.length() > 0)) {
                final File file = new File(filename);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean bSuccess) {
                            if (bSuccess) {
                                // Runs when the asynchronous deletion finishes, on whatever cache
                                // is current at that time, and on none once the service is destroyed.
                                if (AudioCacheService.this.cache != null) {
                                    // The key and path were captured when the delete started. The
                                    // reset applies to whichever map is current when the result
                                    // arrives, which may no longer be the map that held the item.
                                    AudioCacheService.this.cache.setDownloaded(key, false);
                                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                }
                                AudioCacheService.this.broadcastDeleted(key, filename);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                } else {
                    // No DELETED broadcast is sent on this branch. Listeners learn of the reset
                    // only through the status listener.
                    this.cache.setDownloaded(key, false);
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null once onDestroy has cleared the cache.
     */
    public final CacheItem getItem(final String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when there is no cache, and otherwise defers to the map for any key, null
     * included.
     */
    public final boolean hasItem(final String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    // Return true if item is cached
    public final boolean isCached(final String key) {
        // This reads the downloaded flag only. It does not check that the file still exists on
        // disk.
        if (this.cache != null) {
            return this.cache.isDownloaded(key);
        }
        return false;
    }

    // Returns the cache item filename
    public final String getItemPath(final String key) {
        // Returns "" when there is no cache. Otherwise it returns the map's stored path, which
        // download sets before each transfer.
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    // Returns the cache item key (URI). Used when converting a path to URI.
    public final String getItemKey(final String path) {
        // The reverse of getItemPath: the map looks up the key whose stored path matches the given
        // path.
        if (this.cache != null) {
            return this.cache.getKey(path);
        }
        return "";
    }

    // Broadcasts LOADED
    final void broadcastLoaded(final String filename) {
        // Sent when a normal load is accepted for the current file and when a merge-and-delete
        // load has been adopted.
        Intent intent = new Intent();
        intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miletia.pigeonsounds.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts CANCELLED
    final void broadcastCancelled(final String filename) {
        // Shared by saver and loader cancellations. The FILENAME extra names the file, not an
        // item.
        Intent intent = new Intent();
        intent.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miletia.pigeonsounds.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder that wraps this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager is set first because registering receivers and sending broadcasts both
     * depend on it. The channel is created only on Android 8 and later, where NotificationChannel
     * exists, and each receiver is registered at most once thanks to its null guard.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW makes no sound, and VISIBILITY_SECRET hides the notification on the
            // lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Secret visibility hides the notification on the lock screen, and with low importance
            // the channel makes no sound.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already created a map, so normally that map is kept. It is
        // replaced only if it is missing or is the EMPTY instance, and either way it gets the
        // status listener on the next line.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap(capacity(), this.deleteCallback);
        }
        this.cache.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pigeonsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miletia.pigeonsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.pigeonsounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.pigeonsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.pigeonsounds.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pigeonsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miletia.pigeonsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.pigeonsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Registration and the reset go together, so the service starts with no save marked as
            // in flight. loadingFileName is reset the same way below.
            this.savingFileName = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no helper result arrives during teardown. A pending
     * save starts while cache and currentFileName are still set. The current map stays in the
     * static table, so its callbacks are detached so that they no longer call into this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This must come before cache is cleared, because startSaving needs the map.
        this.saveIfNeeded();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        // From here on, the API getters return their defaults ("", false or CacheItem.empty()) and
        // the setters do nothing.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and always returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it. For SAVE_CACHE and LOAD_CACHE, a missing or empty
     * FILENAME falls back to currentFileName when that is non-empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.miletia.pigeonsounds.AudioCache.action.START")) {
        } else if (action.equals("com.miletia.pigeonsounds.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
            // For example, with currentFileName "a.cache", a SAVE_CACHE without FILENAME saves
            // under "a.cache", while FILENAME "b.cache" saves the current map under "b.cache".
            final String fn = ((filename == null) || (filename.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0) ? this.currentFileName : filename;
            final boolean bOnlyIfChanged = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false, the default, the save runs whether or not there are
            // unsaved changes.
            if (!bOnlyIfChanged || hasUnsavedChanges()) {
                this.saveCache(fn);
            }
        } else if (action.equals("com.miletia.pigeonsounds.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
            final String fn = ((filename == null) || (filename.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0) ? this.currentFileName : filename;
            this.loadCache(fn);
        } else if (action.equals("com.miletia.pigeonsounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.miletia.pigeonsounds.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI");
            final boolean bOverwrite = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.OVERWRITE", false);
            final boolean bAutoPlay = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.AUTOPLAY", false);
            // The PendingIntent travels on to the downloader, and FileDownloaderReceiver reads it
            // back from the DOWNLOADED broadcast to start playback.
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miletia.pigeonsounds.extra.AUTOPLAY_INTENT");
            this.download(fromUri, bOverwrite, bAutoPlay, autoPlayIntent);
        } else if (action.equals("com.miletia.pigeonsounds.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI");
            // deleteItem's boolean result is dropped, so a refused delete produces no broadcast
            // here.
            this.deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Results are acted on only when FILENAME matches savingFileName; others are ignored. Each
     * matching outcome clears savingFileName and then starts the deferred load, if any. Only SAVED
     * moves lastSaveTime forward, so after CANCELLED or ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miletia.pigeonsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFileName)) {
                    // The stamp is taken when the result arrives. Status changes stamped before
                    // this moment therefore count as saved from now on.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent intentObj = new Intent();
                    intentObj.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.SAVED");
                    intentObj.addCategory("android.intent.category.DEFAULT");
                    intentObj.putExtra("com.miletia.pigeonsounds.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intentObj);
                    AudioCacheService.this.savingFileName = "";

                    if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.miletia.pigeonsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.miletia.pigeonsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A normal load is accepted only for currentFileName and becomes
     * the current map through setCurrentFile. A MERGE_AND_DELETE load of another file merges the
     * current cache into the loaded map, adopts it under currentFileName, deletes the other file,
     * marks it not found and drops its table entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            if ("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean bMergeAndDelete = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.MERGE_AND_DELETE", false);
                    if (bMergeAndDelete) {
                        if ((filename != null) && (filename.length() > 0)) {
                            // A merge request for the file that is already current is ignored, and
                            // for it no LOADED broadcast is sent.
                            if (!filename.equals(AudioCacheService.this.currentFileName)) {
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = cacheStatusListener;
                                    if ((map != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                                        // Items of the old current cache are merged into the
                                        // loaded map, which then replaces it as current.
                                        map.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = map;
                                    // Registered under the current name, so the next save writes
                                    // the merged content to currentFileName rather than to the
                                    // file it came from.
                                    putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The result of the delete is ignored.
                                    final File cacheFile = getFileStreamPath(filename);
                                    final String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteResultListener() {
                                            @Override
                                            public final void onResult(boolean bSuccess) {
                                            }
                                        }).execute(path);
                                    }
                                    // isNotFound reports true for this name from now on, so a
                                    // merged and deleted file can be recognised later.
                                    markNotFound(AudioCacheService.this, filename);

                                    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                        cacheMaps.remove(filename);
                                    }

                                    // Stamped so that the merged content counts as unsaved and the
                                    // next saveIfNeeded writes it.
                                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                    AudioCacheService.this.broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A LOADED result for any name other than the current one is ignored.
                        if (filename.equals(AudioCacheService.this.currentFileName)) {
                            // populateFromOldCache is true. If the map now registered under the
                            // name is not the current instance, the current map's items are merged
                            // into it before it takes over.
                            AudioCacheService.this.setCurrentFile(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                                AudioCacheService.this.pendingLoadFileName = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
                final boolean bMergeAndDelete = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked as not found. No error is broadcast
                // and loadingFileName is left as it is.
                if (bMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.miletia.pigeonsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.FILENAME");
                final boolean bMergeAndDelete = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped silently. Only a normal load matching
                // loadingFileName produces an ERROR broadcast.
                if (!bMergeAndDelete) {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts when a
     * download finishes for a cache that is not current. SAVED fires the autoplay intent and
     * broadcasts DOWNLOADED for every non-empty key. All three actions release the pending entry
     * and one foreground count only when the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.pigeonsounds.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.PATH");

                    boolean bAutoPlay = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.AUTOPLAY", false);
                    if (bAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miletia.pigeonsounds.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A PendingIntent that has been cancelled throws on send. The
                                // exception is swallowed, so playback is simply skipped.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, filename);

                        // Handle foreground notification if the download was initially started by this service
                        AudioCacheService.this.activeDownloads--;
                        // The count is clamped at zero. For example, 2 becomes 1 and the service
                        // stays in the foreground, while 1 becomes 0, which saves if needed and
                        // removes the notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, filename);
                    }
                }
            } else if ("com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.pigeonsounds.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Handle foreground notification if the download was initially started by this service
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.miletia.pigeonsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.pigeonsounds.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Handle foreground notification if the download was initially started by this service
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * bCurrent is true when the download was tagged with the current file name. Each action is
     * applied only when bCurrent is true or the current map already holds the URI. DOWNLOADING and
     * DOWNLOADED are checked in separate if statements, followed by a PROGRESS/CANCELLED/ERROR
     * chain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.miletia.pigeonsounds.extra.AUDIO_CACHE_FILENAME");
            final boolean bCurrent = (filename != null) && filename.equals(AudioCacheService.this.currentFileName);
            if ("com.miletia.pigeonsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (bCurrent || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.pigeonsounds.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI here also counts downloads started outside download() as
                        // pending, so their end events can release a foreground count.
                        AudioCacheService.this.addPendingDownload(fromUri);

                        Intent intentObj = new Intent();
                        intentObj.setAction("com.miletia.pigeonsounds.AudioCache.broadcast.DOWNLOADING");
                        intentObj.addCategory("android.intent.category.DEFAULT");
                        intentObj.putExtra("com.miletia.pigeonsounds.extra.FROM_URI", fromUri);
                        intentObj.putExtra("com.miletia.pigeonsounds.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(intentObj);
                    }
                }
            }
            //Handle completed downloads
            if ("com.miletia.pigeonsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (bCurrent || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.pigeonsounds.extra.TO_PATH");

                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean bAutoPlay = intent.getBooleanExtra("com.miletia.pigeonsounds.extra.AUTOPLAY", false);
                        if (bAutoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miletia.pigeonsounds.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        // Computed before the removal below, because isPending would always be
                        // false once the URI is gone from the set.
                        boolean bMyDownload = bCurrent || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (bMyDownload) {
                            // Leave the foreground once no download of this service is active
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfNeeded();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater,
                    // which updates that file. This runs even when the current map also holds the
                    // URI and was updated above. For example, tag "b.cache" while "a.cache" is
                    // current starts the updater with KEY set to the URI and PATH set to TO_PATH.
                    if ((!bCurrent) && ((filename != null) && !filename.isEmpty()) && (fromUri != null) && !fromUri.isEmpty()) {
                        String toPath = intent.getStringExtra("com.miletia.pigeonsounds.extra.TO_PATH");
                        if ((toPath != null) && !toPath.isEmpty()) {
                            Intent intentObj = new Intent("com.miletia.pigeonsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, and then the three extras
                            // below overwrite their own keys.
                            intentObj.putExtras(intent.getExtras());
                            intentObj.putExtra("com.miletia.pigeonsounds.extra.AUDIO_CACHE_FILENAME", filename);
                            intentObj.putExtra("com.miletia.pigeonsounds.extra.KEY", fromUri);
                            intentObj.putExtra("com.miletia.pigeonsounds.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentObj);
                        }
                    }
                }
            }

            if ("com.miletia.pigeonsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (bCurrent || AudioCacheService.this.cache.contains(fromUri)) {
                        // Missing extras default to 0. The notification is updated in place under
                        // the foreground notification id, with the last path segment as its text,
                        // so "/cache/audio/song.mp3" shows as "song.mp3".
                        final long bytesRead = intent.getLongExtra("com.miletia.pigeonsounds.extra.PROGRESS_BYTES", 0);
                        final long contentLength = intent.getLongExtra("com.miletia.pigeonsounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.miletia.pigeonsounds.extra.TO_PATH");
                        String fileTitle = "";
                        if (toPath != null) {
                            fileTitle = getFileName(toPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) contentLength, (int) bytesRead, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else {
                if ("com.miletia.pigeonsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0)) {
                        if (bCurrent || AudioCacheService.this.cache.contains(fromUri)) {
                            // A cancellation marks the status but sends no AudioCache broadcast.
                            // The status listener's STATUS_CHANGE is the only signal.
                            AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                            if (bCurrent || AudioCacheService.this.isPending(fromUri)) {
                                if (AudioCacheService.this.pendingDownloads != null) {
                                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                        AudioCacheService.this.pendingDownloads = null;
                                    }
                                }

                                // Releases one foreground count taken by a download of this
                                // service, with the same clamp and save-before-stop order as the
                                // other end events.
                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveIfNeeded();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                } else if ("com.miletia.pigeonsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0)) {
                        if (bCurrent || AudioCacheService.this.cache.contains(fromUri)) {
                            AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);

                            final String errorMessage = intent.getStringExtra("com.miletia.pigeonsounds.extra.ERROR_MESSAGE");
                            // A non-empty message is broadcast with the item key. Otherwise the
                            // generic ERROR, which carries an empty FILE extra, is sent.
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                            } else {
                                AudioCacheService.this.broadcastError();
                            }

                            if (bCurrent || AudioCacheService.this.isPending(fromUri)) {
                                if (AudioCacheService.this.pendingDownloads != null) {
                                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                        AudioCacheService.this.pendingDownloads = null;
                                    }
                                }

                                // Errors release a foreground count just as completions and
                                // cancellations do, so the service leaves the foreground even when
                                // every download fails.
                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveIfNeeded();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
