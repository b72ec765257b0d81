package com.mivorio.dev905094.app1036756;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (StreamInfoTask, ArtworkLoadTask, CacheTask), so one field can
 * hold whichever of them is running and cancel it. Results reach the listeners in
 * onPostExecute, on the main thread.
 */
abstract class TaskHost<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the outcome of a stream status query.
     */
    interface TaskListener {

        /**
         * The stream server's status, or TaskResult.empty() when it could not be read.
         */
        void onTaskResult(TaskResult result);

        /**
         * Called before onTaskResult when the status could not be read. With codes ERROR_NOT_READ
         * and ERROR_NOT_PARSED of StreamInfoTask, streamUrl is the stream url that was queried;
         * the listeners keep it as lastBad7Html so that stream is not queried again.
         */
        void onTaskError(String streamUrl, int code);
    }
}
