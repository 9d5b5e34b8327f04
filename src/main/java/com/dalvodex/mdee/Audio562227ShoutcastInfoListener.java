/*
 * Forwards metadata download results for one AudioItem to an Audio562227, showing Shoutcast info
 * as track info and recording the failing URL for some errors.
 */
package com.dalvodex.mdee;

final class Audio562227ShoutcastInfoListener implements MetadataTask.DownloadListener {
	final Audio562227 audio;
	final AudioItem item;

	Audio562227ShoutcastInfoListener(Audio562227 audio562227, AudioItem audioItem) {
		audio = audio562227;
		item = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// the URL is kept only for error codes -3 and -1
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
}
