package com.valleza;

/**
 * Fallback that shows track info using only the title and description, with every other field
 * blank.
 */
final class Audio573627$18 implements Runnable {
    final Audio573627 this$0;
    final AudioItem val$currentAudio;
    
    Audio573627$18(final Audio573627 this$0, final AudioItem val$currentAudio) {
        this.this$0 = this$0;
        this.val$currentAudio = val$currentAudio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopProgressDialog();
        // Unlike the details listener, this runs before the fields are assigned.
        this.this$0.refreshList();
        this.this$0.trackInfoTitle = this.val$currentAudio.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudio.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
