package com.ralronia.alkahefeslam1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and reports the result
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false if the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread with no null check, so a callback must be given.
        callback.onResult(result);
    }
}
