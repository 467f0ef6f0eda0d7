package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class Audio523064$19 implements Runnable {
    final /* synthetic */ Audio523064 this$0;

    Audio523064$19(final Audio523064 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
