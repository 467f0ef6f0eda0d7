package com.mivorio.dev546104.app962101;

/**
* Receives the track info looked up for an audio item.
*/
final class Audio522890$16 implements HttpTrackInfoLoader.ShoutcastInfoListener {
	final Audio522890 audio;
	final AudioItem item;

	Audio522890$16(Audio522890 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Keep the URL only for these two error codes.
		if (responseCode == HttpTrackInfoLoader.ERROR_NOT_STATISTICS || responseCode == HttpTrackInfoLoader.ERROR_NO_ANSWER) {
			// Other codes leave lastBadUrl unchanged, so it keeps the URL of the
			// most recent failure with one of these codes.
			audio.lastBadUrl = url;
		}
	}			
}
