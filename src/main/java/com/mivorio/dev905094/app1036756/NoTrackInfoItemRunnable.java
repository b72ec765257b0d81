/*
 * A Runnable bound to one Audio596932 screen that reports, with a long toast, that track info
 * could not be got; it writes none of the screen's fields.
 */
package com.mivorio.dev905094.app1036756;

import android.widget.Toast;

final class NoTrackInfoItemRunnable implements Runnable {

    @Override
    public final void run()
    {
        // Dialog 3 is removed, and no track info dialog follows; the owner must still be a valid
        // Context for the long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    NoTrackInfoItemRunnable(Audio596932 activity) {
        owner = activity;
    }

    final Audio596932 owner;
}
