package com.mivorio.dev905094.app1036756;

import android.content.Context;
import android.widget.Toast;

final class Audio596932$19 implements Runnable {

    @Override
    public final void run()
    {
        // Dialog 3 is removed, and no track info dialog follows; the owner must still be a valid
        // Context for the long toast.
        owner.removeDialog(3);
        Context context = owner;
        android.widget.Toast toast = Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    Audio596932$19(Audio596932 final_audio596932) {
        owner = final_audio596932;
    }

    final Audio596932 owner;
}
