/*
 * Runnable that removes dialog 3 of the given Audio562205 screen, then shows a long toast saying
 * the track info could not be got.
 */
package com.dalvodex.mdee;

import android.widget.Toast;

final class Audio562205TrackInfoUnavailable implements Runnable {
	final Audio562205 audio;

	Audio562205TrackInfoUnavailable(Audio562205 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
