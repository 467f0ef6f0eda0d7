/*
 * Fills the activity's track-info fields for one AudioItem from a metadata result, then closes
 * dialog 3 and opens dialog 2. Title and description always come from the item. Artist, album and
 * year come from the metadata, or all become empty strings when it is null. The Shoutcast field is
 * always cleared.
 */
package com.mivorio.dev546104.app962101;

final class Audio522637$17 implements MetadataCallback {
    final Audio522637 activity;
    final AudioItem item;
    
    Audio522637$17(final Audio522637 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onMetadata(final Metadata metadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        String trackInfoArtist;
        String trackInfoAlbum;
        String trackInfoYear;
        if (metadata != null) {
            trackInfoArtist = metadata.artist;
            trackInfoAlbum = metadata.album;
            trackInfoYear = metadata.year;
        }
        else {
            trackInfoArtist = "";
            // The chained assignment gives album and year the same empty string that was just set
            // for the artist.
            trackInfoYear = (trackInfoAlbum = trackInfoArtist);
        }
        activity.trackInfoArtist = trackInfoArtist;
        activity.trackInfoAlbum = trackInfoAlbum;
        activity.trackInfoYear = trackInfoYear;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every field is set before prepareTrackInfoDialog runs, and showingTrackInfo is raised
        // before the update and showDialog calls.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDialog();
        activity.showDialog(2);
    }
}
