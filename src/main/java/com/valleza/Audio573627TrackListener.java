package com.valleza;

/**
 * Receives the result of a metadata lookup for the captured track.
 */
final class Audio573627TrackListener implements MetadataTask.TrackListener {
    final Audio573627 audio;
    final AudioItem item;
    
    Audio573627TrackListener(final Audio573627 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String streamUrl, final int code) {
        // Only these two codes store the stream's URL, so that hasNewHtml skips this stream next
        // time. Other failure codes leave lastBadHtml unchanged.
        if (code == MetadataTask.ERROR_NO_STATUS_PAGE || code == MetadataTask.ERROR_NOT_A_STATUS_PAGE) {
            this.audio.lastBadHtml = streamUrl;
        }
    }
}
