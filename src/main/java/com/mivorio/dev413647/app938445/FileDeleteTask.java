/*
 * Deletes the file at the first path argument on a background thread and passes File.delete's
 * result to the listener on the main thread.
 */
package com.mivorio.dev413647.app938445;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and tells the listener, on the main thread, whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is false when the file is absent or cannot be deleted,
        // and a directory is only deleted when it is empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
