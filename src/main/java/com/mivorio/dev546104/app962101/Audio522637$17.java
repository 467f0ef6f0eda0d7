package com.mivorio.dev546104.app962101;

final class Audio522637$17 implements MetadataCallback {
    final Audio522637 this$0;
    final AudioItem val$item;
    
    Audio522637$17(final Audio522637 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onMetadata(final Metadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        String trackInfoArtist;
        String trackInfoAlbum;
        String trackInfoYear;
        // A null metadata leaves artist, album and year as empty strings, never null.
        if (metadata != null) {
            trackInfoArtist = metadata.artist;
            trackInfoAlbum = metadata.album;
            trackInfoYear = metadata.year;
        }
        else {
            trackInfoArtist = "";
            // The chained assignment gives album and year the same empty string as artist.
            trackInfoYear = (trackInfoAlbum = trackInfoArtist);
        }
        this.this$0.trackInfoArtist = trackInfoArtist;
        this.this$0.trackInfoAlbum = trackInfoAlbum;
        this.this$0.trackInfoYear = trackInfoYear;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // All fields are set before the dialog is prepared, updated and shown, so dialog 2 is
        // built from this item's values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
