/*
 * Connects one track-info task to its owner: a result goes to owner.showTrackInfo with the item
 * this listener was made for, and two kinds of error record the failing url on the owner.
 */
package com.mivorio.dev905094.app1036756;

/**
 * Handles the track-info task result for one audio item.
 */
final class StreamInfoListener implements TaskHost.TaskListener {
	/**
	 * Kept so both callbacks act on the owner that started the task.
	 */
	final Audio596930 owner;
	
	final AudioItem item;
	
	StreamInfoListener(final Audio596930 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTaskResult(final TaskResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onTaskError(final String streamUrl, final int errorCode) {
		// Only ERROR_NOT_PARSED and ERROR_NOT_READ keep the stream url. Other errors leave
		// lastBad7Html unchanged.
		if (errorCode == StreamInfoTask.ERROR_NOT_PARSED || errorCode == StreamInfoTask.ERROR_NOT_READ)
			this.owner.lastBad7Html = streamUrl;
	}	
}
