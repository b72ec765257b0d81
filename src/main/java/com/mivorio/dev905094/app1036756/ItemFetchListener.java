/*
 * Forwards a fetch outcome for one audio item to its owning screen: a result is shown as track
 * info, and two specific error codes store the failing stream URL on the owner.
 */
package com.mivorio.dev905094.app1036756;

final class ItemFetchListener implements TaskHost.TaskListener {
    final Audio596935 owner;
    final AudioItem item;

    ItemFetchListener(Audio596935 activity, AudioItem song) {
        owner = activity;
        item = song;
    }

    @Override
    public final void onTaskResult(TaskResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onTaskError(String streamUrl, int status) {
        // Only these error codes keep the stream url
        if (status == StreamInfoTask.ERROR_NOT_PARSED || status == StreamInfoTask.ERROR_NOT_READ) {
            owner.lastBad7Html = streamUrl;
        }
    }
}
