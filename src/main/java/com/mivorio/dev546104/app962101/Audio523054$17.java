/*
 * Metadata callback for one audio item that fills the activity's track-info fields from the
 * received metadata and the item, renders them, then swaps the progress dialog for the track-info
 * dialog.
 */
package com.mivorio.dev546104.app962101;

final class Audio523054$17 implements MetadataCallback {
    private final AudioItem item;

	Audio523054$17(Audio523054 audio, AudioItem audioItem) {
        this.audio = audio;
		item = audioItem;
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        // A track info has been received - show it.
        audio.removeDialog(Audio523054.Dialogs.GETTING_TRACK_INFO);
		audio.removeTrackInfoCallbacks();
        audio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, so the dialog shows only the item's
        // title and description.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
        } else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.renderTrackInfo();
		// The flag is set before the dialog is shown.
		audio.showingTrackInfo = true;
		audio.dismissProgressDialog();
		audio.showDialog(Audio523054.Dialogs.TRACK_INFO);
    }

    final Audio523054 audio;
}
