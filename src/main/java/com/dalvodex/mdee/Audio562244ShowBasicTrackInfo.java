/*
 * Runnable that removes dialog 3, stops the blinking, fills the outer track fields with only the
 * item's title and description, sets artist, album, year and SHOUTcast to empty strings, and then
 * shows dialog 2.
 */
package com.dalvodex.mdee;

final class Audio562244ShowBasicTrackInfo implements Runnable {
    private final Audio562244 outer;
    private final AudioItem item;

    Audio562244ShowBasicTrackInfo(Audio562244 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.startRefreshAnimation();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear  = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
