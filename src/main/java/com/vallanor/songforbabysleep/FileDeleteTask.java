/*
 * A one-shot AsyncTask around File.delete, so the file work stays off the main thread while the
 * result still comes back there.
 */
package com.vallanor.songforbabysleep;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute on a background thread and reports the result on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false for a missing file or for a folder
        // that still holds files.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground, so the callback may touch the UI.
        callback.onResult(result);
    }
}
