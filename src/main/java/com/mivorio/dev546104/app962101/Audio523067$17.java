/*
 * Handles a metadata result for one audio item: closes the progress dialog, fills the owner's
 * track-info fields from the metadata or with blanks when it is null, then shows the track-info
 * dialog.
 */
package com.mivorio.dev546104.app962101;

final class Audio523067$17 implements MetadataCallback
{
    final Audio523067 owner;
    final AudioItem item;
    Audio523067$17(Audio523067 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onMetadata(Metadata metadata)
    {
    	owner.removeDialog(Audio523067.DIALOG_GETTING_TRACK_INFO);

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
    	// The Shoutcast field is blank on both paths, and the description comes from the item
    	// rather than the metadata.
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.refreshTrackInfoViews();
    	
		owner.showingTrackInfo = true;
		owner.stopTrackInfoTimer();

		owner.showDialog(Audio523067.DIALOG_TRACK_INFO);
    }	 
}
