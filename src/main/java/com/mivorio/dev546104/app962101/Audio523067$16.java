package com.mivorio.dev546104.app962101;

final class Audio523067$16 implements HttpTrackInfoLoader.DownloadListener2
{
    final Audio523067 owner;
    final AudioItem item;
    Audio523067$16(Audio523067 paramAudio523067, AudioItem paramItem)
    {
        owner = paramAudio523067;
        item = paramItem;
    }

    public final void onTrackInfo(ShoutcastInfo paramTrackInfo)
    {
        owner.showTrackInfo(item, paramTrackInfo);
    }
	 
    public final void onError(String html, int progress)
    {
        // Only progress codes -3 and -1 keep the page text. Every other value leaves lastBadHtml
        // unchanged.
        if (progress != -3 && progress != -1)
        	return;
        owner.lastBadHtml = html;
    }   
}
