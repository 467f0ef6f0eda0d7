package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class Audio523054$19 implements Runnable {
	Audio523054$19(Audio523054 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Tell the user that the track info could not be fetched.
        audio.removeDialog(Audio523054.Dialogs.GETTING_TRACK_INFO);
        // Used when no track info could be fetched: dialog 3 is removed and a long toast is shown
        // instead.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio523054 audio;
}
