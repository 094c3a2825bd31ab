/*
 * Robolectric tests of cache-file persistence. They cover switching the current file with
 * setCurrentFile, saving through SAVE_CACHE, automatic saves after downloads and on destroy,
 * merging a file in with MERGE_AND_DELETE, and a download that ends after its file was switched
 * away. saveFile and loadFile go straight through AudioCacheSaver.save and AudioCacheLoader.load,
 * bypassing the service, to set up and check what is on disk.
 */
package com.miletia.pigeonsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private final Host host = new Host();
    private final AudioCacheService service = host.service;

    private void saveFile(String filename, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.capacity(), null);
        map.setPath(key, path);
        map.setDownloaded(key, true);
        AudioCacheSaver.save(host.app, filename, map);
    }

    private AudioCacheMap loadFile(String filename) throws Exception {
        return AudioCacheLoader.load(host.app, filename);
    }

    @Test
    public void saveCacheWritesTheCacheFile() throws Exception {
        // save.cache doesn't exist yet; the test waits for the ERROR broadcast this causes so it
        // is not taken for a later answer.
        service.setCurrentFile("save.cache", false);
        host.await("ERROR", null);
        service.setItemStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);

        // FILENAME sends the current map to copy.cache; without it, SAVE_CACHE writes the current
        // file, save.cache.
        host.send("SAVE_CACHE", "FILENAME", "copy.cache");
        host.await("SAVED", "copy.cache");
        assertTrue(loadFile("copy.cache").contains("http://h/a.mp3"));
        host.send("SAVE_CACHE");
        host.await("SAVED", "save.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, loadFile("save.cache").getItem("http://h/a.mp3").status);

        // Right after a save, a SAVE_CACHE with ONLY_IF_CHANGED is expected to start no further
        // service.
        Intent onlyIfChanged = new Intent(host.app, AudioCacheService.class).setAction("com.miletia.pigeonsounds.AudioCache.action.SAVE_CACHE")
                .putExtra(Host.EXTRA + "ONLY_IF_CHANGED", true);
        host.start(onlyIfChanged);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void setCurrentFileLoadsItAndKeepsItemsSetMeanwhile() throws Exception {
        saveFile("load.cache", "http://h/a.mp3", "/audio/a.mp3");
        service.setCurrentFile("load.cache", false);
        // b is set while load.cache is still loading. After LOADED, both a from the file and b are
        // present, so the loaded items are added rather than replacing the map.
        service.setItemStatus("http://h/b.mp3", CacheItem.Status.QUEUED);
        host.await("LOADED", "load.cache");

        assertTrue(service.isCached("http://h/a.mp3"));
        assertEquals("http://h/a.mp3", service.getItemKey("/audio/a.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://h/b.mp3").status);

        // Switching to a file that doesn't exist drops the previous file's items.
        service.setCurrentFile("absent.cache", false);
        assertNotNull(host.await("ERROR", null));
        assertFalse(service.hasItem("http://h/a.mp3"));

        saveFile("other.cache", "http://h/c.mp3", "/audio/c.mp3");
        // runUntil polls until LOAD_CACHE has registered the map under its own name; no broadcast
        // is awaited here.
        host.send("LOAD_CACHE", "FILENAME", "other.cache");
        host.runUntil(() -> AudioCacheService.getCacheMap("other.cache") != null);
        assertTrue(AudioCacheService.getCacheMap("other.cache").isDownloaded("http://h/c.mp3"));
    }

    @Test
    public void unsavedChangesAreSavedWhenDownloadsEndAndOnDestroy() throws Exception {
        service.setCurrentFile("auto.cache", false);
        host.await("ERROR", null);
        try (AudioServer server = new AudioServer()) {
            // One downloadItem call must lead, once the download ends, to auto.cache being saved
            // with the item marked downloaded.
            assertTrue(service.downloadItem(server.uri("/coo.mp3")));
            host.await("SAVED", "auto.cache");
            assertTrue(loadFile("auto.cache").isDownloaded(server.uri("/coo.mp3")));
        }

        Thread.sleep(2);
        service.setItemStatus("http://h/late.mp3", CacheItem.Status.READY);
        // Destroying the service must save the late, unsaved item. The write happens on another
        // thread, so runUntil polls the file and treats a read failure as not yet done.
        host.controller.destroy();
        host.runUntil(() -> {
            try {
                return loadFile("auto.cache").contains("http://h/late.mp3");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        service.setCurrentFile("main.cache", false);
        service.setItemStatus("http://h/mine.mp3", CacheItem.Status.READY);
        saveFile("old.cache", "http://h/old.mp3", "/audio/old.mp3");
        // The loader's broadcast carries MERGE_AND_DELETE, after which old.cache's items join the
        // current map, the name counts as not found, and the file is removed asynchronously.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(Host.EXTRA + "FILENAME", "old.cache")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        host.await("LOADED", "old.cache");

        assertTrue(service.isCached("http://h/old.mp3"));
        assertTrue(service.hasItem("http://h/mine.mp3"));
        assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));
        File oldFile = host.app.getFileStreamPath("old.cache");
        host.runUntil(() -> !oldFile.exists());

        // For a file that doesn't exist, only the not-found state is reached, and no LOADED is
        // sent.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(Host.EXTRA + "FILENAME", "gone.cache")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> AudioCacheService.isNotFound(host.app, "gone.cache"));
        assertNull(host.find("LOADED", "gone.cache"));
    }

    @Test
    public void aDownloadForASwitchedAwayFileIsWrittenIntoThatFile() throws Exception {
        try (AudioServer server = new AudioServer()) {
            String uri = server.uri("/held.mp3");
            service.setCurrentFile("first.cache", false);
            assertTrue(service.downloadItem(uri));
            host.await("DOWNLOADING", uri);
            // The current file changes while the server holds the request, and the release then
            // lets the download finish.
            service.setCurrentFile("second.cache", false);
            server.release.countDown();

            String path = host.await("DOWNLOADED", uri).getStringExtra(Host.EXTRA + "TO_PATH");
            // first.cache on disk holds the item as downloaded at the broadcast TO_PATH, so the
            // result went to the file that was current when the download started; the service has
            // also left the foreground.
            AudioCacheMap first = loadFile("first.cache");
            assertTrue(first.isDownloaded(uri));
            assertEquals(path, first.getPath(uri));
            assertTrue(new File(path).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }
}
