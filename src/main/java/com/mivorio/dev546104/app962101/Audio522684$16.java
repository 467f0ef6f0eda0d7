/*
 * Adapter that ties one AudioItem to the track-info loader's callbacks. A successful Shoutcast
 * lookup is handed to the activity's showTrackInfo together with that item, and an error can at
 * most change the activity's lastBadUrl.
 */
package com.mivorio.dev546104.app962101;

final class Audio522684$16 implements HttpTrackInfoLoader.ShoutcastInfoListener {
    /**
     * Both fields are set once in the constructor and are read by each callback.
     */
    final Audio522684 activity;
    final AudioItem item;
    
    Audio522684$16(final Audio522684 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }
    
    @Override
    public void onError(final String url, final int errorCode) {
        // Only these two codes record the URL as lastBadUrl; any other code is ignored.
        if (errorCode == HttpTrackInfoLoader.ERROR_NOT_STATISTICS || errorCode == HttpTrackInfoLoader.ERROR_NO_ANSWER) {
            activity.lastBadUrl = url;
        }
    }
}
