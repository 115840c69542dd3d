package com.valleza;

import android.widget.Toast;

final class Audio597505$19 implements Runnable {
    final Audio597505 outer;

    Audio597505$19(Audio597505 this$0) {
        this.outer = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as on the success paths.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
