/*
 * Forwards the result of a metadata download for one item to an Audio562205. Shoutcast info goes
 * to showTrackInfo. Error codes -3 and -1 store the failing URL in lastBadUrl, and any other code
 * is ignored.
 */
package com.dalvodex.mdee;

final class Audio562205ShoutcastInfoListener implements MetadataTask.DownloadListener {
	final Audio562205 audio;
	final AudioItem item;

	Audio562205ShoutcastInfoListener(Audio562205 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1: {
                this.audio.lastBadUrl = url;
                break;
            }
        }
    }
}
