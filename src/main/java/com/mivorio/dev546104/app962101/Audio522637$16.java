package com.mivorio.dev546104.app962101;

final class Audio522637$16 implements HttpTrackInfoLoader.DownloadListener2 {
    final Audio522637 this$0;
    final AudioItem val$item;
    
    Audio522637$16(final Audio522637 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }
    
    @Override
    public void onError(final String s, final int n) {
        // Only error codes -3 and -1 record the string as lastBadUrl; any other code is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadUrl = s;
        }
    }
}
