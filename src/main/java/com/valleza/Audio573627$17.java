package com.valleza;

/**
 * Fills the track-info fields for the captured track, then shows dialog 2.
 */
final class Audio573627$17 implements TrackDetailsListener {
    final Audio573627 this$0;
    final AudioItem val$currentAudio;
    
    Audio573627$17(final Audio573627 this$0, final AudioItem val$currentAudio) {
        this.this$0 = this$0;
        this.val$currentAudio = val$currentAudio;
    }
    
    @Override
    public final void onTags(final TrackDetails trackDetails) {
        this.this$0.removeDialog(3);
        this.this$0.stopProgressDialog();
        this.this$0.trackInfoTitle = this.val$currentAudio.title;
        // Null details leave artist, album and year blank instead of keeping the previous track's
        // values.
        if (trackDetails != null) {
            this.this$0.trackInfoArtist = trackDetails.artist;
            this.this$0.trackInfoAlbum = trackDetails.album;
            this.this$0.trackInfoYear = trackDetails.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this kind of track.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudio.description;
        this.this$0.trackInfoScrollY = 0;
        // All fields and the flag are set before showDialog so the dialog reads current values.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshList();
        this.this$0.showDialog(2);
    }
}
