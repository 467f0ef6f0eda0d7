/*
 * Closes the metadata dialog and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class Audio523064$19 implements Runnable {
    final Audio523064 activity;

    Audio523064$19(final Audio523064 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio523064.DIALOG_METADATA);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
