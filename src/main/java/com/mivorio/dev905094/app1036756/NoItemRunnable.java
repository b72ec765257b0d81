/*
 * A small Runnable bound to one owner screen; all its work is on that screen's dialogs and a
 * toast, so the screen must still be alive when it runs.
 */
package com.mivorio.dev905094.app1036756;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure; the track-info fields stay as they were.
 */
final class NoItemRunnable implements Runnable {
	final Audio596930 owner;
	
	NoItemRunnable(final Audio596930 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
