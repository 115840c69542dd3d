package com.valleza;

import com.valleza.MetadataTask.TrackListener;

/**
 * Relays track details for one item to the activity. On error it only keeps the stream's URL, so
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
    public final void onTrackDetails(StreamInfo streamInfo) {
    	audio.showTrackInfo(item,streamInfo);
    }

    @Override
    public final void onError(String streamUrl, int error) {
    	
        // Keep the stream's URL for these two error codes, so that isNewHtml skips it next time.
        if (error == MetadataTask.ERROR_NO_STATUS_PAGE
        		|| error == MetadataTask.ERROR_NOT_A_STATUS_PAGE) {
        	audio.lastBadHtml = streamUrl;
        }
        
    }

}
