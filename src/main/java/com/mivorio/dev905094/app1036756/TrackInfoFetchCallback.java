/*
 * Listener that StreamInfoTask reports to for one AudioItem: the status goes to the activity's
 * showTrackInfo, and the url of a failed query is stored in lastBad7Html.
 */
package com.mivorio.dev905094.app1036756;

final class TrackInfoFetchCallback
        implements TaskHost.TaskListener {

    /**
     * Binds the callback to the item it was started for, so results go to that item even if the
     * selection changes.
     */
    TrackInfoFetchCallback(Audio596932 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTaskResult(TaskResult result)
    {
        // result is never null here, because StreamInfoTask passes TaskResult.empty() after
        // onTaskError when the status could not be read.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onTaskError(String streamUrl, int errorCode)
    {
        // Only these error codes keep the stream url; other errors are ignored here.
        if (errorCode == StreamInfoTask.ERROR_NOT_PARSED || errorCode == StreamInfoTask.ERROR_NOT_READ)
            owner.lastBad7Html = streamUrl;
    }

    final Audio596932 owner;
    final AudioItem item;

}
