/*
 * Receives a tag lookup result for one item and shows it in Audio596649's track info dialog,
 * closing dialog 3 first and opening dialog 2 last.
 */
package com.valleza;

final class Audio596649TrackDetailsCallback implements TrackDetailsListener {

	final Audio596649 audio;
	final AudioItem item;

    Audio596649TrackDetailsCallback(Audio596649 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTags(TrackDetails trackDetails) {
		audio.removeDialog(3);
		audio.resetLastPlaylistItem();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;

	    audio.trackInfoScrollY = 0;

	    audio.showingTrackInfo = true;
		audio.refreshList();
		audio.showDialog(2);
		
    }

}
