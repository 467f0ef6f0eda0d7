/*
 * Listener bound to one activity and one audio item: a Shoutcast track info is passed to the
 * activity's showTrackInfo for that item, while errors only record the failing URL.
 */
package com.mivorio.dev546104.app962101;

final class Audio523054$16 implements HttpTrackInfoLoader.ShoutcastInfoListener {
    private final AudioItem item;

	Audio523054$16(Audio523054 audio, AudioItem audioItem) {
        this.audio = audio;
		item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
        // Got a track info.
		audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only the not-statistics and no-answer codes record lastFailedUrl; any other code is
        // ignored.
        if (responseCode == HttpTrackInfoLoader.ERROR_NOT_STATISTICS || responseCode == HttpTrackInfoLoader.ERROR_NO_ANSWER) {
            audio.lastFailedUrl = url;
        }
    }

    final Audio523054 audio;
}
