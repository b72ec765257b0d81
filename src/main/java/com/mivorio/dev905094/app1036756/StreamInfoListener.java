package com.mivorio.dev905094.app1036756;

/**
 * Handles the track-info task result for one audio item.
 */
final class StreamInfoListener implements TaskHost.TaskListener {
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
	public final void onTaskError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other errors leave lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
			this.owner.lastBadHtml = html;
	}	
}
