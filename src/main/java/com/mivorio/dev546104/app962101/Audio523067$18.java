package com.mivorio.dev546104.app962101;

final class Audio523067$18 implements Runnable
{
    final Audio523067 owner;
    final AudioItem item;
    Audio523067$18(Audio523067 paramAudio523067, AudioItem paramItem)
    {
        owner = paramAudio523067;
        item = paramItem;
    }

    /**
     * Same fields as the metadata callback with every metadata value blank. Here access$5500 runs
     * before the fields are filled rather than after.
     */
    public final void run()
    {
    	owner.removeDialog(3);

    	owner.resetTrackInfo();

    	owner.stopTrackInfoTimer();

    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.refreshTrackInfoViews();
    	owner.showingTrackInfo = true;

    	owner.showDialog(2);
    }
	 
}
