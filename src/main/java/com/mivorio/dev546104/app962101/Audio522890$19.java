package com.mivorio.dev546104.app962101;

import android.widget.Toast;

/**
 * Implements Runnable in order to show an error Toast.
 */
final class Audio522890$19 implements Runnable {
	final Audio522890 audio;

	Audio522890$19(Audio522890 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after the lookup fails.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}			
}
