package com.mivorio.dev546104.app962101;

final class Audio522637$18 implements Runnable {
    final Audio522637 this$0;
    final AudioItem val$item;
    
    Audio522637$18(final Audio522637 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // This path has no metadata, so artist, album, year and Shoutcast info are always empty.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        // As on the metadata path, the update follows the fields, so it sees this item's values.
        this.this$0.updateTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
