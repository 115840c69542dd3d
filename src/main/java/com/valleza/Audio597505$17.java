package com.valleza;

final class Audio597505$17 implements TrackDetailsListener {
    final Audio597505 outer;
    final AudioItem val$item;

    Audio597505$17(Audio597505 this$0, AudioItem item) {
        this.outer = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTags(TrackDetails details) {
        this.outer.removeDialog(3);
        this.outer.stopProgressDialog();
        this.outer.trackInfoTitle = this.val$item.title;
        // A null result still opens dialog 2. Artist, album and year are set to empty strings, so
        // no values from a track shown earlier remain.
        if (details != null) {
            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.refreshPlaylistAdapter();
        this.outer.showDialog(2);
    }
}
