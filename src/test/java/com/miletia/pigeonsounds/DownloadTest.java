/*
 * Checks AudioCacheService's download path against a local AudioServer. Each test gets a fresh
 * Host, which starts and binds the service, and drives it either by intent through Host.send or
 * start or by calling downloadItem directly. Host.await pumps the main looper until the expected
 * broadcast is recorded. The assertions then read the recorded broadcasts, the cached file, the
 * notifications and the foreground state. The server is closed after every test.
 */
package com.miletia.pigeonsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own Host, service
     * and server.
     */
    private final Host host = new Host();
    private final AudioCacheService service = host.service;
    private final AudioServer server = new AudioServer();

    /**
     * Declares Exception so that field initialisers such as new AudioServer() may throw checked
     * exceptions.
     */
    public DownloadTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The STATUS extra of each STATUS_CHANGE broadcast whose FILE extra is this uri, in arrival
     * order; other files' changes are dropped.
     */
    private List<String> statuses(String uri) {
        return host.broadcasts.stream().filter(intent -> intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(Host.EXTRA + "FILE")))
                .map(intent -> intent.getStringExtra(Host.EXTRA + "STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadFetchesTheAudioIntoTheCache() throws Exception {
        NotificationManager notificationManager = host.app.getSystemService(NotificationManager.class);
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.miletia.pigeonsounds.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the shown notification at every progress broadcast, so the list records what the
        // user saw at each step.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        String uri = server.uri("/coo.mp3");
        // AUTOPLAY carries a PendingIntent broadcasting test.PLAY, which the last assertion looks
        // for among the app's sent broadcasts.
        Intent download = new Intent(host.app, AudioCacheService.class).setAction("com.miletia.pigeonsounds.AudioCache.action.DOWNLOAD")
                .putExtra(Host.EXTRA + "FROM_URI", uri).putExtra(Host.EXTRA + "AUTOPLAY", true)
                .putExtra(Host.EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        host.start(download);
        // Checked before the looper runs: the service must already be in the foreground with the
        // downloading title.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.status_downloading), foreground.extras.getString(Notification.EXTRA_TITLE));

        Intent downloaded = host.await("DOWNLOADED", uri);

        String path = service.getItemPath(uri);
        // The exact sequence matters: a missing or repeated status fails here.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(path, host.find("DOWNLOADING", uri).getStringExtra(Host.EXTRA + "TO_PATH"));
        assertEquals(path, downloaded.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory(), "coo.mp3").getPath(), path);
        assertArrayEquals(server.audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of("audio/*"), server.accepts);
        assertTrue(service.isCached(uri));
        assertEquals(uri, service.getItemKey(path));
        // The last progress must be full, e.g. "1000/1000" for a 1000-byte file.
        assertEquals(server.audio.length + "/" + server.audio.length, progress.get(progress.size() - 1));
        // Once the download is done, the progress notification is gone and the foreground is
        // stopped.
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() {
        String uri = server.uri("/coo.mp3");
        host.send("DOWNLOAD", "FROM_URI", uri);
        host.await("DOWNLOADED", uri);
        // A second request for the same uri, sent only after the first has finished.
        host.send("DOWNLOAD", "FROM_URI", uri);

        Intent already = host.await("ALREADY_IN_CACHE", uri);
        assertEquals(service.getItemPath(uri), already.getStringExtra(Host.EXTRA + "TO_PATH"));
        // One entry means the server was contacted only once across both requests.
        assertEquals(1, server.accepts.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void twoFilesOfOneNameGetTwoPaths() {
        String first = server.uri("/coo.mp3");
        String second = server.uri("/other/coo.mp3");
        // downloadItem returns true when the download is accepted; both are queued before the
        // looper runs.
        assertTrue(service.downloadItem(first));
        assertTrue(service.downloadItem(second));
        // Only the second is awaited; the first's DOWNLOADED must already be recorded by then.
        host.await("DOWNLOADED", second);

        assertNotNull(host.find("DOWNLOADED", first));
        // Same last path segment, different uris: the paths must differ, and the second still ends
        // in coo.mp3.
        assertFalse(service.getItemPath(first).equals(service.getItemPath(second)));
        assertTrue(new File(service.getItemPath(first)).exists());
        assertTrue(service.getItemPath(second).endsWith("coo.mp3"));
    }

    @Test
    public void failedDownloadsEndInError() {
        for (String uri : new String[]{server.uri("/missing.mp3"), server.uri("/page.mp3")}) {
            // Cleared so that await with a null value matches only this round's ERROR, not the
            // previous one's.
            host.broadcasts.clear();
            assertTrue(service.downloadItem(uri));
            host.await("ERROR", null);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // A failed item keeps ERROR status and leaves no file at its path.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // With no active network, downloadItem refuses and the service leaves the foreground.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(server.uri("/coo.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
