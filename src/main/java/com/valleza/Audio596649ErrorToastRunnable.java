package com.valleza;

import android.widget.Toast;

/**
 * For Audio596649, removes dialog 3 and pops a long toast saying the track info could not be
 * fetched.
 */
final class Audio596649ErrorToastRunnable implements Runnable {
	final Audio596649 audio;
	Audio596649ErrorToastRunnable(Audio596649 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
	}
}
