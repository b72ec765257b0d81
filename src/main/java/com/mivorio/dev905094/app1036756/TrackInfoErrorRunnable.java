/*
 * Removes the owner's dialog with ID 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev905094.app1036756;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio596935 owner;

    TrackInfoErrorRunnable(Audio596935 client) {
        owner = client;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
