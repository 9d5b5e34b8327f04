/*
 * Receives a track-info lookup result for one item and copies it into an Audio562218's track-info
 * fields. It closes dialog 3, refreshes the playlist view and opens dialog 2, whether or not a
 * result arrived.
 */
package com.dalvodex.mdee;

final class Audio562218TrackInfoCallback implements ResultCallback {
	final Audio562218 audio;
	final AudioItem item;

	Audio562218TrackInfoCallback(Audio562218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onResult(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so the dialog still shows
        // the title and description.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshPlaylistView();
        this.audio.showingTrackInfo = true;
        this.audio.showRefreshProgress();
        this.audio.showDialog(2);
    }
}
