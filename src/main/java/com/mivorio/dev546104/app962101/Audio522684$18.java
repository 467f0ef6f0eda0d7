/*
 * Fallback for when no metadata is available: closes dialog 3 and sets the activity's track fields
 * to the item's title and description. Artist, album, year and Shoutcast get empty strings, and
 * then dialog 2 opens.
 */
package com.mivorio.dev546104.app962101;

final class Audio522684$18 implements Runnable {
    final Audio522684 activity;
    final AudioItem item;
    
    Audio522684$18(final Audio522684 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.updateTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
