package com.dalvodex.mdee;

import android.widget.Toast;

final class Audio562205$19 implements Runnable {
	final Audio562205 audio;

	Audio562205$19(Audio562205 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is dismissed; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
