/*
 * Fallback for when no metadata is available: closes dialog 3 and fills the activity's track-info
 * fields with the item's title and description. Artist, album, year and Shoutcast are set to empty
 * strings before dialog 2 is opened.
 */
package com.mivorio.dev546104.app962101;

final class Audio522637$18 implements Runnable {
    final Audio522637 activity;
    final AudioItem item;
    
    Audio522637$18(final Audio522637 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // prepareTrackInfoDialog runs only after every field above is assigned, and before
        // showingTrackInfo is raised.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        // As on the metadata path, the update follows the fields, so it sees this item's values.
        activity.updateTrackInfoDialog();
        activity.showDialog(2);
    }
}
