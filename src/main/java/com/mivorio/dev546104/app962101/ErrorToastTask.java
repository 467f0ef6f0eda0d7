/*
 * Runnable that removes dialog 3 on the given Audio523159 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
    final Audio523159 audio;

    ErrorToastTask(Audio523159 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
