/*
 * Acts as the TrackDetailsListener for one captured track. onTags clears both progress dialogs,
 * writes the shared trackInfo fields of Audio573627, refreshes the list and opens
 * DIALOG_TRACK_INFO.
 */
package com.valleza;

/**
 * Fills the track-info fields for the captured track, then shows the track-info dialog.
 */
final class Audio573627TrackDetailsCallback implements TrackDetailsListener {
    final Audio573627 audio;
    final AudioItem item;
    
    Audio573627TrackDetailsCallback(final Audio573627 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTags(final TrackDetails trackDetails) {
        this.audio.removeDialog(Audio573627.DIALOG_GETTING_METADATA);
        this.audio.stopProgressDialog();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year so no earlier
        // track's values remain.
        if (trackDetails != null) {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The list refresh comes after the fields are set here, the reverse of the order in
        // Audio573627ShowInfoRunnable.
        this.audio.refreshList();
        this.audio.showDialog(Audio573627.DIALOG_TRACK_INFO);
    }
}
