/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev546104.app962101;

import android.widget.Toast;

/**
 * Runnable that indicates we cannot get track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private Audio522501 owner;

    TrackInfoErrorRunnable(final Audio522501 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // Toast.show needs a Looper thread, normally the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
