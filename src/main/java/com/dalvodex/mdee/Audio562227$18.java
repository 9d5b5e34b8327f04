package com.dalvodex.mdee;

/**
 * Fallback that shows only the item's own title and description. All other fields are blanked, so
 * no earlier track's data appears in dialog 2.
 */
final class Audio562227$18 implements Runnable {
	final Audio562227 this$0;
	final AudioItem item;

	Audio562227$18(Audio562227 audio562227, AudioItem audioItem) {
		this$0 = audio562227;
		item = audioItem;
	}

	@Override
	public final void run() {
	    this$0.removeDialog(3);
		this$0.stopTimeBlink();
		this$0.startRefreshAnimation();
		this$0.trackInfoTitle = item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = item.description;
	    this$0.refreshPlaylistView();
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}
}
