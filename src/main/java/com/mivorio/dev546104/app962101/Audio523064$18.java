/*
 * A fallback that opens the track-info dialog with only the item's title and description, blanking
 * artist, album, year and Shoutcast fields. Unlike the metadata callback, it calls
 * removeTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev546104.app962101;

final class Audio523064$18 implements Runnable {
    final AudioItem item;
    final Audio523064 activity;

    Audio523064$18(final Audio523064 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio523064.DIALOG_METADATA);
        activity.stopTrackInfoLoading();
        activity.removeTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio523064.DIALOG_TRACK_INFO);
    }
}
