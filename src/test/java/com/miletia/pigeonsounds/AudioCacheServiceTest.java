/*
 * Robolectric tests that drive AudioCacheService through its AudioCacheApi methods and its
 * broadcast actions, using the Host helper. They check status reporting, deletion with and without
 * a network, and least-recently-used eviction past capacity(). Each test gets a fresh Host and
 * service from the field initializers.
 */
package com.miletia.pigeonsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Host host = new Host();
    private final AudioCacheService service = host.service;

    /**
     * Creates a real empty file in the cache directory and records it as the key's path before
     * setItemFlag, so a later deletion has something to remove. createNewFile fails the test if
     * the file is already there.
     */
    private String downloadedFile(String key, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cache.setPath(key, file.getPath());
        service.setItemFlag(key, true);
        return file.getPath();
    }

    @Test
    public void startedAndBoundItAnswersAndReportsStatusChanges() {
        List<String> heard = new ArrayList<>();
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        service.setItemStatus("http://h/a.mp3", CacheItem.Status.QUEUED);

        assertTrue(service.hasItem("http://h/a.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://h/a.mp3").status);
        // The direct listener hears exactly one change, and the same change also goes out as a
        // STATUS_CHANGE broadcast with STATUS and FILE extras.
        assertEquals(List.of("http://h/a.mp3 QUEUED"), heard);
        Intent change = host.await("STATUS_CHANGE", null);
        assertEquals("QUEUED", change.getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals("http://h/a.mp3", change.getStringExtra(Host.EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = downloadedFile("http://h/a.mp3", "a.mp3");
        // An unknown key can't be deleted, and neither can a known one while ConnectivityManager
        // reports no active network; the saved network info is put back before the real delete.
        assertFalse(service.deleteItem("http://h/unknown.mp3"));
        ConnectivityManager connectivityManager = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(service.deleteItem("http://h/a.mp3"));
        shadowOf(connectivityManager).setActiveNetworkInfo(network);

        // The DELETE action must remove the file and report both the URI and its former path. It
        // must leave the item not cached and READY, and send DELETED exactly once, as the count
        // below checks.
        host.send("DELETE", "FROM_URI", "http://h/a.mp3");
        Intent deleted = host.await("DELETED", null);

        assertEquals("http://h/a.mp3", deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/a.mp3").status);
        assertEquals(1, host.broadcasts.stream().filter(intent -> intent.getAction().endsWith("DELETED")).count());
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedPastTheCapacity() throws Exception {
        // "used" and "stuck" are the two oldest items. stuck's path is then switched to a folder
        // with content, which FileDeleter can't remove.
        String used = downloadedFile("used", "used.mp3");
        String stuck = downloadedFile("stuck", "stuck");
        assertTrue(new File(stuck + ".d/inside").mkdirs());
        service.cache.setPath("stuck", stuck + ".d");
        // Capacity minus 2 more items fill the cache exactly: with capacity 10, 2 + 8 = 10.
        for (int i = 0; i < AudioCacheService.capacity() - 2; i++) {
            service.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        // The assertions below rely on this touching "used", so that "stuck" becomes the eldest.
        service.isCached("used");
        // One item past capacity evicts "stuck". Its folder can't be deleted, so ERROR names the
        // folder through unable_to_delete_file, and no DELETED is sent.
        service.setItemStatus("one more", CacheItem.Status.READY);

        Intent error = host.await("ERROR", null);
        assertEquals("stuck", error.getStringExtra(Host.EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck + ".d"), error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.hasItem("stuck"));
        assertTrue(service.hasItem("used"));
        assertNull(host.find("DELETED", null));

        // Order is now k0 to k(C-3), used, "one more". C-1 new items evict from the head: with C =
        // 10, n0 to n7 drop k0 to k7, and n8 drops "used", whose file is then deleted.
        for (int i = 0; i <= AudioCacheService.capacity() - 2; i++) {
            service.setItemStatus("n" + i, CacheItem.Status.READY);
        }
        assertEquals(used, host.await("DELETED", "used").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(new File(used).exists());
        assertFalse(service.hasItem("used"));
    }
}
