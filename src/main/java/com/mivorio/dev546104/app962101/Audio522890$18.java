package com.mivorio.dev546104.app962101;

/**
* Implements Runnable in order to show the info dialog
*/
final class Audio522890$18 implements Runnable {
	final Audio522890 audio;
	final AudioItem item;

	Audio522890$18(Audio522890 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Show the dialog without track details
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.stopTrackInfoTimer();
		// Every track field is reset, so no details from an earlier lookup appear in this dialog.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		}			
}
