package com.dalvodex.mdee;

/**
 * Receives the tags of a file or asset on the main thread; info is null when they could not be read.
 */
interface ResultCallback {
	void onResult(TrackInfo info);
}
