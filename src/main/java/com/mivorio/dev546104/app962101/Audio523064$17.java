package com.mivorio.dev546104.app962101;

final class Audio523064$17 implements MetadataCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio523064 this$0;

    Audio523064$17(final Audio523064 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final Metadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.removeTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
