package com.mivorio.dev546104.app962101;

/**
* Shows the track info dialog once the track details have been looked up.
*/
final class Audio522890$17 implements MetadataCallback {

	final Audio522890 audio;
	final AudioItem item;

	Audio522890$17(Audio522890 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(Metadata result) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked rather than
		// left over from a previous track.
		if (result == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();

		// Show a dialog with the info.
		audio.showingTrackInfo = true;
		audio.stopTrackInfoTimer();
		audio.showDialog(2);
	}			
}
