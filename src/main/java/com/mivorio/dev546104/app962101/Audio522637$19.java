package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class Audio522637$19 implements Runnable {
    final Audio522637 activity;
    
    Audio522637$19(final Audio522637 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        // Closes dialog 3 and shows a toast instead of track info.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
