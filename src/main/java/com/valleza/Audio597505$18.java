package com.valleza;

final class Audio597505$18 implements Runnable {
    final Audio597505 outer;
    final AudioItem val$item;

    Audio597505$18(Audio597505 this$0, AudioItem item) {
        this.outer = this$0;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopProgressDialog();
        this.outer.refreshPlaylistAdapter();
        // This uses the same empty-field fallback as a null result in Audio597505$17, but here
        // refreshPlaylistAdapter runs before the fields are set rather than after.
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
