package com.mivorio.dev546104.app962101;

/**
 * Passes the loaded Shoutcast info for the chosen item back to the activity.
 */
final class Audio523064$16 implements HttpTrackInfoLoader.DownloadListener2 {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio523064 this$0;

    Audio523064$16(final Audio523064 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
