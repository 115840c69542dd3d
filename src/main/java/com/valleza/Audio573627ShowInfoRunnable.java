/*
 * A Runnable that removes the metadata progress dialog, refreshes the list and opens the
 * track-info dialog from the item's own title and description.
 */
package com.valleza;

final class Audio573627ShowInfoRunnable implements Runnable {
    final Audio573627 audio;
    final AudioItem item;
    
    Audio573627ShowInfoRunnable(final Audio573627 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio573627.DIALOG_GETTING_METADATA);
        this.audio.stopProgressDialog();
        this.audio.refreshList();
        // Artist, album, year and shoutcast become empty strings, so no text from a track shown
        // earlier remains.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio573627.DIALOG_TRACK_INFO);
    }
}
