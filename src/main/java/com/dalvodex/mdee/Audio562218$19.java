package com.dalvodex.mdee;

import android.widget.Toast;

final class Audio562218$19 implements Runnable {
	final Audio562218 audio;

	Audio562218$19(Audio562218 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is dismissed; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
