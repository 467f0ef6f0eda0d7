package com.mivorio.dev546104.app962101;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio522893$19 implements Runnable {

    final Audio522893 activity;

    Audio522893$19(Audio522893 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, com.mivorio.dev546104.app962101.R.string.unable_to_get_track_info, 1).show();
    }
}
