package com.valleza;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that track info is unavailable.
 */
final class Audio573627ErrorToastRunnable implements Runnable {
    final Audio573627 audio;
    
    Audio573627ErrorToastRunnable(final Audio573627 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio573627.DIALOG_GETTING_METADATA);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
