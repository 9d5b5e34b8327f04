package com.dalvodex.mdee;

import android.widget.Toast;

final class Audio562227$19 implements Runnable {
	final Audio562227 this$0;

	Audio562227$19(Audio562227 audio562227) {
		this$0 = audio562227;
	}
	
	@Override
	public final void run() {
	    // Closes dialog 3 before reporting that the track info could not be fetched.
	    this$0.removeDialog(3);
    	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
