/*
 * Shows the track info dialog for one item when no tag data is available, after closing dialog 3
 * and refreshing the list.
 */
package com.valleza;

final class Audio596649ShowInfoRunnable implements Runnable {

    final Audio596649 audio;
    final AudioItem item;

    Audio596649ShowInfoRunnable(Audio596649 audio, AudioItem  item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
		audio.removeDialog(3);
		audio.resetLastPlaylistItem();
	    audio.refreshList();
		audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    // Scroll goes back to zero so the dialog opens at the top rather than where the previous
	    // track's info was scrolled.
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
		audio.showDialog(2);
    }

}
