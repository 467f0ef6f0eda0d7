package com.mivorio.dev546104.app962101;

final class Audio522684$17 implements MetadataCallback {
    final Audio522684 this$0;
    final AudioItem val$item;
    
    Audio522684$17(final Audio522684 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onMetadata(final Metadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        String trackArtist;
        String trackAlbum;
        String trackYear;
        // A null metadata leaves artist, album and year as empty strings, never null.
        if (metadata != null) {
            trackArtist = metadata.artist;
            trackAlbum = metadata.album;
            trackYear = metadata.year;
        }
        else {
            trackArtist = "";
            // The chained assignment gives album and year the same empty string as artist.
            trackYear = (trackAlbum = trackArtist);
        }
        this.this$0.trackArtist = trackArtist;
        this.this$0.trackAlbum = trackAlbum;
        this.this$0.trackYear = trackYear;
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // All fields are set before the dialog is prepared, updated and shown, so dialog 2 is
        // built from this item's values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
