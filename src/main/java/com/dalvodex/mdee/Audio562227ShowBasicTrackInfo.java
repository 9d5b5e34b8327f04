/*
 * Shows the track-info dialog for an item from its title and description alone; artist, album,
 * year and Shoutcast are set to empty strings, so no earlier track's values stay in those fields.
 */
package com.dalvodex.mdee;

final class Audio562227ShowBasicTrackInfo implements Runnable {
	final Audio562227 audio;
	final AudioItem item;

	Audio562227ShowBasicTrackInfo(Audio562227 audio562227, AudioItem audioItem) {
		audio = audio562227;
		item = audioItem;
	}

	@Override
	public final void run() {
	    audio.removeDialog(3);
		audio.stopTimeBlink();
		audio.startRefreshAnimation();
		audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.refreshPlaylistView();
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}
}
