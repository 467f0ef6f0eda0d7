/*
 * Metadata callback that fills the owner's track info from the playlist item's title and
 * description, adds artist, album and year from the metadata when there is any, and shows dialog
 * 2.
 */
package com.mivorio.dev546104.app962101;

/**
 * Shows the track info dialog from the playlist item and the optional track details.
 */
final class AudioPrepareCallback implements MetadataCallback {
    final Audio522501 owner;
    final AudioItem audioItem;

    AudioPrepareCallback(final Audio522501 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onMetadata(final Metadata trackDetails) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        // Use info from playlist.
        owner.trackInfoTitle = audioItem.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The timer is stopped after the views are refreshed, just before dialog 2 is shown.
        owner.stopTrackInfoTimer();

        owner.showDialog(2);
    }
}
