package com.mivorio.dev546104.app962101;

/**
 * Receives the track info looked up for an audio item and keeps the response of certain failed lookups.
 */
final class AudioDownloadListener implements HttpTrackInfoLoader.DownloadListener2 {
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
    public void onError(final String partialResponse, final int errorCode) {
        // Only codes -3 and -1 keep the partial response. Other codes leave the earlier
        // lastBadHtml in place.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = partialResponse;
        }
    }
}
