package com.mivorio.dev905094.app1036756;

/**
 * Passes fetch results for one item back to the owning activity.
 */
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
    public final void onTaskError(String message, int status) {
        // Only the error codes -3 and -1 keep their message
        if (status == StreamInfoTask.ERROR_NOT_PARSED || status == StreamInfoTask.ERROR_NOT_READ) {
            owner.lastBadHtml = message;
        }
    }
}
