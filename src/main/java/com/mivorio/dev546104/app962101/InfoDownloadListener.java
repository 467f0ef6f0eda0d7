package com.mivorio.dev546104.app962101;

final class InfoDownloadListener implements HttpTrackInfoLoader.DownloadListener2 {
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
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html; other errors are ignored here.
        if (responseCode == -3 ||
                responseCode == -1) {
            audio.lastHtml = html;
        }
    }
}
