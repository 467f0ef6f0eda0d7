/*
 * Runnable that fills the owner's track info with only the playlist item's title and description,
 * clears every other field, and shows dialog 2.
 */
package com.mivorio.dev546104.app962101;

/**
 * Shows the track info dialog with only the title and description of the playlist item.
 */
final class AudioFallbackRunnable implements Runnable {
    final private Audio522501 owner;
    final private AudioItem audioItem;

    AudioFallbackRunnable(final Audio522501 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        // Dialog 3 is removed and the old track info reset and its timer stopped before the fields
        // are refilled.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.stopTrackInfoTimer();

        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.refreshTrackInfoViews();
        // The flag is set before showDialog so that dialog 2 is marked as showing track info.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
