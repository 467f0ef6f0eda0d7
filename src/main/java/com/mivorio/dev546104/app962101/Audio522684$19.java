package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class Audio522684$19 implements Runnable {
    final Audio522684 this$0;
    
    Audio522684$19(final Audio522684 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a toast instead of track info; duration 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
