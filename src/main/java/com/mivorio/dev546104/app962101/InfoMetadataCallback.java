/*
 * Fills the info fields of Audio523159 from a metadata result for one AudioItem and shows dialog
 * 2, after removing dialog 3 and clearing the pending lookup.
 */
package com.mivorio.dev546104.app962101;

final class InfoMetadataCallback implements MetadataCallback {
    final Audio523159 audio;
    final AudioItem item;

    InfoMetadataCallback(Audio523159 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        audio.removeDialog(3);
        audio.clearPendingLookup();
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (metadata != null) {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoYear = metadata.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        // Built only after every field is set, so the message reflects this item.
        audio.buildInfoMessage();
        audio.showingInfo = true;
        audio.refreshLists();
        audio.showDialog(2);
    }
}
