/*
 * A Shoutcast info listener bound to one AudioItem: received info goes to the activity's
 * showTrackInfo with that item, and some errors record the stream URL in the activity's
 * lastFailedUrl.
 */
package com.mivorio.dev546104.app962101;

final class Audio523064$16 implements HttpTrackInfoLoader.ShoutcastInfoListener {
    final AudioItem item;
    final Audio523064 activity;

    Audio523064$16(final Audio523064 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 keep the stream's URL in lastFailedUrl. Other codes are ignored.
        if (errorCode == HttpTrackInfoLoader.ERROR_NOT_STATISTICS || errorCode == HttpTrackInfoLoader.ERROR_NO_ANSWER) {
            activity.lastFailedUrl = url;
        }
    }
}
