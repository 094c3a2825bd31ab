/*
 * Takes any number of paths through execute, deletes each on the background thread and gives one
 * combined result to the listener on the main thread, where AsyncTask runs onPostExecute.
 */
package com.miletia.pigeonsounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean bSuccess);
    }

    private final DeleteResultListener listener;

    public FileDeleter(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean bSuccess = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone if delete succeeds or nothing exists there; a non-empty folder
            // fails both and makes the result false. The non-short-circuit &= keeps deleting the
            // remaining paths after a failure. No paths gives true.
            bSuccess &= file.delete() || !file.exists();
        }
        return bSuccess;
    }

    @Override
    protected void onPostExecute(final Boolean bSuccess) {
        this.listener.onResult(bSuccess);
    }
}
