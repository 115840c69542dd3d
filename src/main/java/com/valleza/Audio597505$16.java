package com.valleza;

final class Audio597505$16 implements MetadataTask.TrackListener {
    final Audio597505 outer;
    final AudioItem val$item;

    Audio597505$16(Audio597505 this$0, AudioItem item) {
        this.outer = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo info) {
        Audio597505.access$3300(this.outer, this.val$item, info);
    }

    @Override
    public final void onTrackError(String result, int resultCode) {
        // Only codes -3 and -1 keep the result text in lastBadHtml. Other error codes are dropped.
        if (resultCode == -3 || resultCode == -1) {
            this.outer.lastBadHtml = result;
        }
    }
}
