package com.valleza;

final class Audio597505$16 implements MetadataTask.TrackListener {
    final Audio597505 outer;
    final AudioItem val$item;

    Audio597505$16(Audio597505 this$0, AudioItem item) {
        this.outer = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackDetails(StreamInfo info) {
        this.outer.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String result, int resultCode) {
        // Only codes -3 and -1 keep the result, the stream's URL, in lastBadHtml. Others are dropped.
        if (resultCode == -3 || resultCode == -1) {
            this.outer.lastBadHtml = result;
        }
    }
}
