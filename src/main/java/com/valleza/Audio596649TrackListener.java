package com.valleza;

import com.valleza.TrackDetailsFetcher.TrackListener;

/**
 * Relays track details for one item to the activity. On error it only keeps the page content, so
 * nothing reaches the user from here.
 */
final class Audio596649TrackListener implements TrackListener {

	final Audio596649 audio;
	final AudioItem item;

    Audio596649TrackListener(Audio596649 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
    	audio.onStatusUpdate(item,trackDetails);
    }

    @Override
    public final void onError(String pageContent, int error) {
    	
        // Keep the page content for these two error codes.
        if (error == -3
        		|| error == -1) {
        	audio.lastBadHtml = pageContent;
        }
        
    }

}
