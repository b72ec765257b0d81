package com.mivorio.dev905094.app1036756;

final class TrackInfoFetchCallback
        implements TaskHost.TaskListener {

    /**
     * Binds the callback to the item it was started for, so results go to that item even if the
     * selection changes.
     */
    TrackInfoFetchCallback(Audio596932 audio596932, AudioItem audioitem) {
        owner = audio596932;
        item = audioitem;
    }

    @Override
    public final void onTaskResult(TaskResult taskresult)
    {
        owner.showTrackInfo(item, taskresult);
    }

    @Override
    public final void onTaskError(String message, int errorCode)
    {
        // Only error codes -3 and -1 keep the message; other errors are ignored here.
        if (errorCode == -3 || errorCode == -1)
            owner.lastBad7Html = message;
    }

    final Audio596932 owner;
    final AudioItem item;

}
