/*
 * A metadata callback for one AudioItem: it closes the metadata dialog, stops track-info loading,
 * fills the activity's track-info fields from the item and the metadata, then opens the track-info
 * dialog.
 */
package com.mivorio.dev546104.app962101;

final class Audio523064$17 implements MetadataCallback {
    final AudioItem item;
    final Audio523064 activity;

    Audio523064$17(final Audio523064 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final Metadata metadata) {
        activity.removeDialog(Audio523064.DIALOG_METADATA);
        activity.stopTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared because this path has no stream info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.removeTrackInfoDialog();
        activity.showDialog(Audio523064.DIALOG_TRACK_INFO);
    }
}
