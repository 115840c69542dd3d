/*
 * Relays a stream metadata lookup back to Audio597505. Details go to showTrackInfo together with
 * the track captured at construction, and two failure codes record the stream's URL.
 */
package com.valleza;

final class Audio597505TrackListener implements MetadataTask.TrackListener {
    final Audio597505 audio;
    final AudioItem item;

    Audio597505TrackListener(Audio597505 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(StreamInfo info) {
        // Passes the item captured when the lookup started, so the result is shown for that track.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only these two codes keep the stream's URL in lastBadHtml. Others are dropped.
        if (code == MetadataTask.ERROR_NO_STATUS_PAGE || code == MetadataTask.ERROR_NOT_A_STATUS_PAGE) {
            this.audio.lastBadHtml = streamUrl;
        }
    }
}
