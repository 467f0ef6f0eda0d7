/*
 * Runnable for one audio item that shows the track-info dialog with only the item's title and
 * description, setting artist, album, year and Shoutcast text to empty strings; it follows the
 * same steps as the metadata callback given null metadata.
 */
package com.mivorio.dev546104.app962101;

final class Audio523054$18 implements Runnable {
    private final AudioItem item;

	Audio523054$18(Audio523054 audio, AudioItem audioItem) {
        this.audio = audio;
		item = audioItem;
    }

    @Override
    public final void run() {
        // Show the track info dialog with only the title and description.
        audio.removeDialog(Audio523054.Dialogs.GETTING_TRACK_INFO);
		audio.removeTrackInfoCallbacks();
		audio.dismissProgressDialog();
        // The progress dialog is dismissed before the fields are filled, unlike the metadata
        // callback, which dismisses it after rendering.
        audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.renderTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio523054.Dialogs.TRACK_INFO);
    }

    final Audio523054 audio;
}
