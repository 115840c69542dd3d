package com.valleza;

import android.widget.Toast;

final class Audio597505ErrorToastRunnable implements Runnable {
    final Audio597505 audio;

    Audio597505ErrorToastRunnable(Audio597505 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(Audio597505.INFO_PROGRESS_ID);
        // The progress dialog is removed first, as on the success paths.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
