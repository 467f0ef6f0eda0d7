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
		Audio522890.access$5300(audio);
		Audio522890.access$5500(audio);
		// Every track field is reset, so no details from an earlier lookup appear in this dialog.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio522890.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		}			
}
