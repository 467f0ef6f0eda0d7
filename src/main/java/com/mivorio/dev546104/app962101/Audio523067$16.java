package com.mivorio.dev546104.app962101;

final class Audio523067$16 implements HttpTrackInfoLoader.ShoutcastInfoListener
{
    final Audio523067 owner;
    final AudioItem item;
    Audio523067$16(Audio523067 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onTrackInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }
	 
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the stream's URL. Every other value leaves lastFailedUrl
        // unchanged.
        if (errorCode != HttpTrackInfoLoader.ERROR_NOT_STATISTICS && errorCode != HttpTrackInfoLoader.ERROR_NO_ANSWER)
        	return;
        owner.lastFailedUrl = url;
    }   
}
