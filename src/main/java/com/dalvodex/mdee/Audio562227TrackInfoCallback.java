/*
 * Turns the result of a track lookup for one item into the screen's track-info fields. The title
 * and description come from the item, and artist, album and year come from the TrackInfo. The
 * playlist view is then refreshed, the info marked as showing and dialog 2 opened.
 */
package com.dalvodex.mdee;

final class Audio562227TrackInfoCallback implements ResultCallback {
	final Audio562227 audio;
	final AudioItem item;

	Audio562227TrackInfoCallback(Audio562227 audio562227, AudioItem audioItem) {
		audio = audio562227;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
	    // Dialog 3 is removed first. The track fields are filled before dialog 2 is shown so it
	    // displays the new values.
	    audio.removeDialog(3);
		audio.stopTimeBlink();
	    audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no earlier track's values remain.
		if (trackInfo != null) {
		    audio.trackInfoArtist = trackInfo.artist;
		    audio.trackInfoAlbum = trackInfo.album;
		    audio.trackInfoYear = trackInfo.year;
		} else {
		    audio.trackInfoArtist = "";
		    audio.trackInfoAlbum = "";
		    audio.trackInfoYear = "";
		}
	    // Cleared on every result, null or not.
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.refreshPlaylistView();
	    audio.showingTrackInfo = true;
	    audio.startRefreshAnimation();
	    audio.showDialog(2);
	}
}
