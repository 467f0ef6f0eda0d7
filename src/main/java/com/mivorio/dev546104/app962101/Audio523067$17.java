package com.mivorio.dev546104.app962101;

final class Audio523067$17 implements MetadataCallback
{
    final Audio523067 owner;
    final AudioItem item;
    Audio523067$17(Audio523067 paramAudio523067, AudioItem paramItem)
    {
        owner = paramAudio523067;
        item = paramItem;
    }

    /**
     * Title and description always come from the item, and shoutcast is always blank. Null
     * metadata blanks artist, album and year. Dialog 3 is removed before dialog 2 is shown.
     */
    public final void onMetadata(Metadata metadata)
    {
    	owner.removeDialog(3);

    	owner.resetTrackInfo();
    	owner.trackInfoTitle = item.title;
    	
    	if (metadata != null) {
	    	owner.trackInfoArtist = metadata.artist;
    		owner.trackInfoAlbum = metadata.album;
    		owner.trackInfoYear = metadata.year;
    	}
    	else
    	{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.refreshTrackInfoViews();
    	
		owner.showingTrackInfo = true;
		owner.stopTrackInfoTimer();

		owner.showDialog(2);
    }	 
}
