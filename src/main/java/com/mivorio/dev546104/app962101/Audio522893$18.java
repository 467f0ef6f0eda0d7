/*
 * Shows the track-info dialog for an item with only its title and description filled in, after
 * dismissing the fetching dialog and the progress indicator.
 */
package com.mivorio.dev546104.app962101;

final class Audio522893$18 implements Runnable {

    final Audio522893 activity;
    final AudioItem item;

    Audio522893$18(Audio522893 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio522893.DIALOG_GETTING_TRACK_INFO);
        activity.hideProgress();
        // Clearing first means nothing from a previously shown track stays in the views.
        activity.clearTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(Audio522893.DIALOG_TRACK_INFO);
    }
}
