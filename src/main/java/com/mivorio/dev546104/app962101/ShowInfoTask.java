/*
 * Shows the info dialog for one AudioItem using only its title and description and blanking the
 * other fields; this matches InfoMetadataCallback's null-metadata path, except that refreshLists
 * runs before the fields are set.
 */
package com.mivorio.dev546104.app962101;

final class ShowInfoTask implements Runnable {
    final Audio523159 audio;
    final AudioItem item;

    ShowInfoTask(Audio523159 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearPendingLookup();
        audio.refreshLists();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.buildInfoMessage();
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
