/*
 * Forwards track-info results for one AudioItem to Audio523159: successful info goes to handleInfo
 * together with that item, while two error codes record the failed URL in lastFailedUrl.
 */
package com.mivorio.dev546104.app962101;

final class InfoDownloadListener implements HttpTrackInfoLoader.ShoutcastInfoListener {
    final Audio523159 audio;
    final AudioItem item;

    InfoDownloadListener(Audio523159 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        audio.handleInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NOT_STATISTICS and ERROR_NO_ANSWER keep the URL; other errors are ignored here.
        if (errorCode == HttpTrackInfoLoader.ERROR_NOT_STATISTICS ||
                errorCode == HttpTrackInfoLoader.ERROR_NO_ANSWER) {
            audio.lastFailedUrl = url;
        }
    }
}
