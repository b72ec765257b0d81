/*
 * Deletes a set of paths in the background and reports a single combined result to the listener.
 */
package com.mivorio.dev905094.app1036756;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread: execute(path, ...). The listener then gets true when every
 * path is gone (a file that did not exist counts as deleted), false for a null path or a failed
 * deletion.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A null array gives false; an empty array gives true because no path failed.
        boolean ok = paths != null;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    ok = false;
                } else {
                    File file = new File(path);
                    // A false from delete counts as a failure only if the file still exists
                    // afterwards.
                    if (!file.delete() && file.exists()) {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            // A null result counts as false; with no listener nothing is reported.
            listener.onResult(result != null && result);
        }
    }
}
