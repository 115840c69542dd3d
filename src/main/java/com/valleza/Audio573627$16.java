package com.valleza;

/**
 * Receives the result of a metadata lookup for the captured track.
 */
final class Audio573627$16 implements MetadataTask.TrackListener {
    final Audio573627 this$0;
    final AudioItem val$currentAudio;
    
    Audio573627$16(final Audio573627 this$0, final AudioItem val$currentAudio) {
        this.this$0 = this$0;
        this.val$currentAudio = val$currentAudio;
    }
    
    @Override
    public final void onTrackDetails(final StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$currentAudio, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 store the stream's URL, so that hasNewHtml skips this stream next
        // time. Other failure codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
