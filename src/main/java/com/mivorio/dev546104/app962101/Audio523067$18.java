package com.mivorio.dev546104.app962101;

final class Audio523067$18 implements Runnable
{
    final Audio523067 owner;
    final AudioItem item;
    Audio523067$18(Audio523067 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same fields as the metadata callback with every metadata value blank. Here stopTrackInfoTimer
     * runs before the fields are filled rather than after.
     */
    public final void run()
    {
    	owner.removeDialog(Audio523067.DIALOG_GETTING_TRACK_INFO);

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

    	owner.showDialog(Audio523067.DIALOG_TRACK_INFO);
    }
	 
}
