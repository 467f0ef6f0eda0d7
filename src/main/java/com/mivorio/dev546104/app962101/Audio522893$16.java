package com.mivorio.dev546104.app962101;

/**
 * Passes Shoutcast track info for one item back to the activity.
 */
final class Audio522893$16 implements HttpTrackInfoLoader.ShoutcastInfoListener {

    final Audio522893 activity;
    final AudioItem item;

    Audio522893$16(Audio522893 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    /**
     * Error codes other than ERROR_NOT_STATISTICS and ERROR_NO_ANSWER are ignored, and no message
     * is shown.
     */
    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these error codes remember the failed URL
        if(errorCode == HttpTrackInfoLoader.ERROR_NOT_STATISTICS || errorCode == HttpTrackInfoLoader.ERROR_NO_ANSWER)
            activity.lastFailedUrl = url;
    }
}
