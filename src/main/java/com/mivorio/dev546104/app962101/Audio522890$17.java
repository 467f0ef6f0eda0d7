package com.mivorio.dev546104.app962101;

/**
* Shows the track info dialog once the track details have been looked up.
*/
final class Audio522890$17 implements TrackInfoCallback {

	final Audio522890 audio;
	final AudioItem item;

	Audio522890$17(Audio522890 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails result) {
		audio.removeDialog(3);
		Audio522890.access$5300(audio);
		audio.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked rather than
		// left over from a previous track.
		if (result == null) {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		} else {
			audio.trackArtist = result.artist;
			audio.trackAlbum = result.album;
			audio.trackYear = result.year;
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio522890.access$5100(audio);

		// Show a dialog with the info.
		audio.showingTrackInfo = true;
		Audio522890.access$5500(audio);
		audio.showDialog(2);
	}			
}
