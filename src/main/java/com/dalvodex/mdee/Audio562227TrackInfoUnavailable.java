/*
 * Drops dialog 3 and shows the unable_to_get_track_info message as a long toast, leaving the
 * screen's track-info fields as they were.
 */
package com.dalvodex.mdee;

import android.widget.Toast;

final class Audio562227TrackInfoUnavailable implements Runnable {
	final Audio562227 audio;

	Audio562227TrackInfoUnavailable(Audio562227 audio562227) {
		audio = audio562227;
	}
	
	@Override
	public final void run() {
	    audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
