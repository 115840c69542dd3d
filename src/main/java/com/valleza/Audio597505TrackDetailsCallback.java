package com.valleza;

final class Audio597505TrackDetailsCallback implements TrackDetailsListener {
    final Audio597505 audio;
    final AudioItem item;

    Audio597505TrackDetailsCallback(Audio597505 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTags(TrackDetails details) {
        this.audio.removeDialog(Audio597505.INFO_PROGRESS_ID);
        this.audio.stopProgressDialog();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog. Artist, album and year are set to empty
        // strings, so no values from a track shown earlier remain.
        if (details != null) {
            this.audio.trackInfoArtist = details.artist;
            this.audio.trackInfoAlbum = details.album;
            this.audio.trackInfoYear = details.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.refreshPlaylistAdapter();
        this.audio.showDialog(Audio597505.INFO_DIALOG_ID);
    }
}
