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
        Audio597505.access$5300(this.outer);
        Audio597505.access$5500(this.outer);
        // This uses the same empty-field fallback as a null result in Audio597505$17, but here
        // access$5500 runs before the fields are set rather than after.
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio597505.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
