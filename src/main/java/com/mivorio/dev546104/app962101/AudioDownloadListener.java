package com.mivorio.dev546104.app962101;

/**
 * Receives the track info looked up for an audio item and keeps the stream URL of certain failed lookups.
 */
final class AudioDownloadListener implements HttpTrackInfoLoader.ShoutcastInfoListener {
    final Audio522501 owner;
    final AudioItem audioItem;

    AudioDownloadListener(final Audio522501 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(final ShoutcastInfo trackInfo) {
        owner.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public void onError(final String url, final int errorCode) {
        // Only ERROR_NOT_STATISTICS and ERROR_NO_ANSWER keep the URL. Other codes leave the earlier
        // lastBadUrl in place.
        if (errorCode == HttpTrackInfoLoader.ERROR_NOT_STATISTICS || errorCode == HttpTrackInfoLoader.ERROR_NO_ANSWER) {
            owner.lastBadUrl = url;
        }
    }
}
