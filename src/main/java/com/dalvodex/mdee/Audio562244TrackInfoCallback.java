/*
 * ResultCallback that copies a TrackInfo result into the outer activity's track fields and opens
 * dialog 2. A null track sets artist, album and year to empty strings, so the dialog never shows
 * values left over from an earlier track. The SHOUTcast field is cleared whether or not a track
 * arrives.
 */
package com.dalvodex.mdee;

final class Audio562244TrackInfoCallback implements ResultCallback {
    private final Audio562244 outer;
    private final AudioItem item;

    Audio562244TrackInfoCallback(Audio562244 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo track) {
        // Dialog 3 is removed first. All fields are set before startRefreshAnimation and showDialog(2), so the
        // dialog shows the new values.
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackTitle = this.item.title;
        if (track != null) {
            outer.trackArtist = track.artist;
            outer.trackAlbum = track.album;
            outer.trackYear = track.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = this.item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }
}
