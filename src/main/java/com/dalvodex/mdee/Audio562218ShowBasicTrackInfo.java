/*
 * Fills an Audio562218's track-info fields with only the item's title and description and clears
 * artist, album, year and shoutcast to empty strings. It then refreshes the playlist view, marks
 * track info as showing and replaces dialog 3 with dialog 2.
 */
package com.dalvodex.mdee;

final class Audio562218ShowBasicTrackInfo implements Runnable {
	final Audio562218 audio;
	final AudioItem item;

	Audio562218ShowBasicTrackInfo(Audio562218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        this.audio.showRefreshProgress();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshPlaylistView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
