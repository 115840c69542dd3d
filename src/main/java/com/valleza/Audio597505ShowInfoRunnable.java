package com.valleza;

final class Audio597505ShowInfoRunnable implements Runnable {
    final Audio597505 audio;
    final AudioItem item;

    Audio597505ShowInfoRunnable(Audio597505 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(Audio597505.INFO_PROGRESS_ID);
        this.audio.stopProgressDialog();
        this.audio.refreshPlaylistAdapter();
        // This uses the same empty-field fallback as a null result in Audio597505TrackDetailsCallback, but here
        // refreshPlaylistAdapter runs before the fields are set rather than after.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio597505.INFO_DIALOG_ID);
    }
}
