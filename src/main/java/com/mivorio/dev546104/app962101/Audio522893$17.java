/*
 * Receives metadata for one audio item and shows it in the track-info dialog, after dismissing the
 * fetching dialog and the progress indicator. Title and description always come from the item, and
 * the Shoutcast field is left empty.
 */
package com.mivorio.dev546104.app962101;

final class Audio522893$17 implements MetadataCallback {

    final Audio522893 activity;
    final AudioItem item;

    Audio522893$17(Audio522893 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(Metadata metadata)
    {
        activity.removeDialog(Audio522893.DIALOG_GETTING_TRACK_INFO);
        activity.hideProgress();
        // As in $18, the views are cleared before the new fields are refreshed into them.
        activity.clearTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // Without metadata the artist, album and year are blanked so no values from an earlier
        // track remain.
        if(metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(Audio522893.DIALOG_TRACK_INFO);
    }
}
