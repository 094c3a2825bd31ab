/*
 * Downloads the audio at the url system property through AudioCacheService running in a Host, then
 * prints every recorded broadcast and the cached file's path and size. Without -Durl it prints
 * usage and returns, so the test passes having done nothing.
 */
package com.miletia.pigeonsounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import java.io.File;

/**
 * The README's start: runs AudioCacheService in its host and downloads -Durl into the cache.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRun {
    @Test
    public void run() {
        String url = System.getProperty("url");
        if ((url == null) || url.isEmpty()) {
            System.out.println("Give the URL of an audio file: mvn test -Dtest=DownloadRun -Durl=http://127.0.0.1:8000/coo.mp3");
            return;
        }
        Host host = new Host();
        host.send("DOWNLOAD", "FROM_URI", url);
        // Stops at the first success, cache hit or any ERROR, whatever its file; runUntil fails
        // the run if none is recorded.
        host.runUntil(() -> (host.find("DOWNLOADED", url) != null) || (host.find("ALREADY_IN_CACHE", url) != null) || (host.find("ERROR", null) != null));
        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        File file = new File(host.service.getItemPath(url));
        System.out.println(host.service.isCached(url) ? file.getPath() + " " + file.length() + " bytes" : "not cached");
    }
}
