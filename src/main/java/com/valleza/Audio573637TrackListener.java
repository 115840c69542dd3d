package com.valleza;

import com.valleza.TrackDetailsFetcher.TrackListener;

/**
 * Relays track details for one item to the activity. On error it only keeps the page content, so
 * nothing reaches the user from here.
 */
final class Audio573637TrackListener implements TrackListener {

	final Audio573637 audio;
	final AudioItem item;

    Audio573637TrackListener(Audio573637 audio, AudioItem item) {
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
