package com.mivorio.dev546104.app962101;

/**
 * Passes Shoutcast track info for one item back to the activity.
 */
final class Audio522893$16 implements HttpTrackInfoLoader.DownloadListener2 {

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
     * Error codes other than -3 and -1 are ignored, and no message is shown.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes remember the failed URL
        if(i == -3 || i == -1)
            activity.lastFailedUrl = s;
    }
}
