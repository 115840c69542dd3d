package com.valleza;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info is unavailable.
 */
final class Audio573627$19 implements Runnable {
    final Audio573627 this$0;
    
    Audio573627$19(final Audio573627 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
