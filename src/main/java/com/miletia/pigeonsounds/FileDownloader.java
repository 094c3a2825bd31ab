/*
 * Handles requests one by one on the IntentService worker. It opens an HttpURLConnection, sets an
 * optional Accept header, and rejects non-2xx answers and listed MIME types. It then copies the
 * body to TO_PATH in 8192-byte chunks, with a PROGRESS reply after each chunk. onDestroy sets
 * bStopped, which the loop checks before each read, so stopping the service cancels the running
 * download and deletes the partial file. Every broadcast goes through AudioCacheSaver.reply and so
 * carries the request's extras.
 */
package com.miletia.pigeonsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one request after the other, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each with the extras it was started
 * with.
 */
public class FileDownloader extends IntentService {
    // Set when the service is stopped, which ends the running download as CANCELLED
    private volatile boolean bStopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread while onHandleIntent may still be running on the worker;
        // volatile makes the write visible to the copy loop.
        this.bStopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The File is made before anything can fail, so every failure branch can delete it.
        final File file = new File(intent.getStringExtra("com.miletia.pigeonsounds.extra.TO_PATH"));
        // Sent before connecting, so a listener hears DOWNLOADING even when the connection then
        // fails.
        AudioCacheSaver.reply(this, new Intent("com.miletia.pigeonsounds.FileDownloader.broadcast.DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.miletia.pigeonsounds.extra.FROM_URI")).openConnection();
            final String accept = intent.getStringExtra("com.miletia.pigeonsounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. A status outside 200 to 299 becomes an
            // IOException, which the catch turns into ERROR; a 404 gives a message starting "HTTP
            // 404".
            final int responseCode = connection.getResponseCode();
            if ((responseCode < 200) || (responseCode > 299)) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.miletia.pigeonsounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, trimmed and lower-cased, so
            // "text/html; charset=utf-8" matches a listed "text/html". The entries must be lower
            // case to match. A missing header or list skips the check.
            if ((contentType != null) && (unacceptableMimeTypes != null)
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the length is unknown or too big for an int; clamping
            // turns that into a TOTAL_BYTES of 0.
            final long contentLength = Math.max(connection.getContentLength(), 0);
            long bytesRead = 0;
            // FileOutputStream creates or truncates the file. Both streams are closed before the
            // outcome is broadcast.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // A stop is noticed only between reads, so a read waiting on a slow server keeps
                // waiting. read returns -1 at the end of the body.
                while (!this.bStopped && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // Running and total counts are long extras. A 50000-byte body needs at least
                    // seven chunks of up to 8192 bytes, so at least seven PROGRESS replies.
                    Intent progress = new Intent("com.miletia.pigeonsounds.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.miletia.pigeonsounds.extra.PROGRESS_BYTES", bytesRead);
                    progress.putExtra("com.miletia.pigeonsounds.extra.TOTAL_BYTES", contentLength);
                    AudioCacheSaver.reply(this, progress, intent);
                }
            }
            // Stopped during the copy means the file is incomplete, so it is deleted before
            // CANCELLED goes out.
            if (this.bStopped) {
                file.delete();
                AudioCacheSaver.reply(this, new Intent("com.miletia.pigeonsounds.FileDownloader.broadcast.CANCELLED"), intent);
            } else {
                AudioCacheSaver.reply(this, new Intent("com.miletia.pigeonsounds.FileDownloader.broadcast.DOWNLOADED"), intent);
            }
        } catch (IOException ioException) {
            // MalformedURLException is an IOException, so a bad FROM_URI also ends here.
            // ERROR_MESSAGE gets the exception's class name and message.
            file.delete();
            Intent error = new Intent("com.miletia.pigeonsounds.FileDownloader.broadcast.ERROR");
            error.putExtra("com.miletia.pigeonsounds.extra.ERROR_MESSAGE", ioException.toString());
            AudioCacheSaver.reply(this, error, intent);
        } finally {
            if (connection != null) {
                // Runs on every path, including after a cancel.
                connection.disconnect();
            }
        }
    }
}
