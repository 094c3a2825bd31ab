/*
 * Keeps the items in an access-ordered LinkedHashMap guarded by this object's monitor. The setters
 * create an item on first use through makeItem, and reads and writes refresh its place in the
 * eviction order. Eviction happens inside put: the evicted item's file is deleted on a FileDeleter
 * and reported through deleteCallback. Only setStatus notifies statusListener. writeTo and
 * readFrom are the cache-file format used by AudioCacheSaver and AudioCacheLoader; progress is not
 * stored.
 */
package com.miletia.pigeonsounds;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the audio URI), least recently used first. It holds at most capacity
 * items: adding one more drops the least recently used, and deletes its downloaded file.
 */
public class AudioCacheMap {
    /**
     * Runs on the main thread through FileDeleter.onPostExecute once an evicted item's file is
     * handled; bSuccess is false when the file is still there.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String filename, boolean bSuccess);
    }

    // A cache that holds nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * setStatus copies it into a local first, so the null check and the call use the same
     * listener.
     */
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Read when the deletion finishes, not at eviction, so whichever callback is set by then gets
     * the report.
     */
    public DeleteCallback deleteCallback;
    /**
     * The head is the least recently used key; get and put on a key move it to the end.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument true selects access order instead of insertion order; 16 and 0.75 are
        // the library defaults.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Called after every insertion. Example with capacity 3: the fourth new key makes
                // size 4, and the head is removed. With capacity 0, as for EMPTY, each new item is
                // dropped at once.
                if (size() <= capacity) {
                    return false;
                }
                final String key = eldest.getKey();
                final String path = eldest.getValue().path;
                // Only a downloaded item with a non-empty path has a file to delete; any other
                // item is dropped with no callback.
                if (eldest.getValue().downloaded && (path.length() > 0)) {
                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean bSuccess) {
                            DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                            if (callback != null) {
                                callback.onDeleted(key, path, bSuccess);
                            }
                        }
                    }).execute(path);
                }
                // The entry is removed at once, while its file is deleted later in the background.
                return true;
            }
        };
    }

    /**
     * containsKey does not count as an access, so checking a key does not protect it from
     * eviction.
     */
    public synchronized boolean contains(final String key) {
        return this.items.containsKey(key);
    }

    // An empty item for an unknown key
    public synchronized CacheItem getItem(final String key) {
        // The get refreshes the key's recency, and so do isDownloaded and getPath. The empty item
        // for an unknown key is not stored, so writing to it changes nothing.
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(final String key) {
        return getItem(key).downloaded;
    }

    public String getPath(final String key) {
        return getItem(key).path;
    }

    // The key whose item has this path, "" when none
    public synchronized String getKey(final String path) {
        // A linear scan in least-recently-used order; iterating entrySet does not reorder. With
        // duplicate paths, the oldest owner's key is returned.
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    // The item of the key, made when the key is new
    private CacheItem makeItem(final String key) {
        // Callers hold the lock. With capacity 0, the new item is evicted right after put, yet it
        // is still returned, so the write lands on an item the map no longer holds.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized void setPath(final String key, final String path) {
        makeItem(key).path = path;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        makeItem(key).downloaded = downloaded;
    }

    public synchronized void setProgress(final String key, final int progress) {
        makeItem(key).progress = progress;
    }

    /**
     * The listener is called after the synchronized block ends, so a listener that calls back into
     * this map or blocks does not hold this monitor.
     */
    public void setStatus(final String key, final CacheItem.Status status) {
        synchronized (this) {
            makeItem(key).status = status;
        }
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Two separately locked steps: another thread can see the new progress with the old status in
     * between, and the listener hears only the status.
     */
    public void setProgressStatus(final String key, final int progress, final CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    // The folder of the app's audio files on external storage
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miletia.pigeonsounds/files/audio").getPath();
    }

    // A path in getDirectory() ending in the URI's file name, that no other item or file holds
    public synchronized String createPath(final String key) {
        // Tries name, then 1_name, 2_name and so on. A path is taken when this key already owns
        // it, or when no item owns it and no file exists there. Example: if a.mp3 belongs to
        // another key, the result is 1_a.mp3, unless that is taken too.
        final String name = AudioCacheService.getFileName(key);
        String path = new File(getDirectory(), name).getPath();
        // The loop has no upper bound; it stops at the first free candidate, and each try scans
        // every item through getKey.
        for (int i = 1; ; i++) {
            String owner = getKey(path);
            if (owner.equals(key) || (owner.isEmpty() && !new File(path).exists())) {
                return path;
            }
            path = new File(getDirectory(), i + "_" + name).getPath();
        }
    }

    // Copies other's items in, replacing items of the same key
    public void mergeFrom(final AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // other is copied under its own lock, then added under this one, so the two monitors are
        // never held at the same time. The CacheItem objects are shared, not copied.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Incoming items become the most recent and can evict this map's older items, deleting
            // their files. No status listener is called.
            this.items.putAll(otherItems);
        }
    }

    // Writes each item's key, path, downloaded flag and status, least recently used first
    public synchronized void writeTo(final OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        // Format: the count as an int, then for each item the key, path and status name as
        // modified UTF-8 with the flag as a boolean byte. writeUTF throws for a string over 65535
        // encoded bytes.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
            out.writeUTF(entry.getValue().status.name());
        }
        // Flushes but does not close: the caller owns the stream.
        out.flush();
    }

    // Reads the items as writeTo writes them
    public void readFrom(final InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        // Not locked as a whole: each setter locks on its own, and setStatus notifies
        // statusListener once per item read. Items are added in file order, so the saved recency
        // order comes back. A count of 0 or less reads nothing, and an unknown status name makes
        // valueOf throw IllegalArgumentException.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            setPath(key, in.readUTF());
            setDownloaded(key, in.readBoolean());
            setStatus(key, CacheItem.Status.valueOf(in.readUTF()));
        }
    }
}
