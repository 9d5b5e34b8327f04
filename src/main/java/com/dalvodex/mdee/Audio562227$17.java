package com.dalvodex.mdee;

final class Audio562227$17 implements ResultCallback {
	final Audio562227 this$0;
	final AudioItem item;

	Audio562227$17(Audio562227 audio562227, AudioItem audioItem) {
		this$0 = audio562227;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
	    // Dialog 3 is removed first. The track fields are filled before dialog 2 is shown so it
	    // displays the new values.
	    this$0.removeDialog(3);
		this$0.stopTimeBlink();
	    this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
		    this$0.trackInfoArtist = trackInfo.artist;
		    this$0.trackInfoAlbum = trackInfo.album;
		    this$0.trackInfoYear = trackInfo.year;
		} else {
		    this$0.trackInfoArtist = "";
		    this$0.trackInfoAlbum = "";
		    this$0.trackInfoYear = "";
		}
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = item.description;
	    this$0.refreshPlaylistView();
	    this$0.showingTrackInfo = true;
	    this$0.startRefreshAnimation();
	    this$0.showDialog(2);
	}
}
