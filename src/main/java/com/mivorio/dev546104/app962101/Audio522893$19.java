/*
 * Dismisses the fetching dialog and shows a long toast saying the track info could not be
 * retrieved; no track-info dialog is opened.
 */
package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class Audio522893$19 implements Runnable {

    final Audio522893 activity;

    Audio522893$19(Audio522893 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio522893.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
