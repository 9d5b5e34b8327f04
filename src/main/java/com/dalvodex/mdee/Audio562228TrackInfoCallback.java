/*
 * Takes the tags read for an item and puts them in an Audio562228 screen's track-info fields
 * before showing dialog 2; a null result leaves artist, album and year empty, and Shoutcast is
 * emptied either way.
 */
package com.dalvodex.mdee;

final class Audio562228TrackInfoCallback implements ResultCallback
{
    final Audio562228 audio;
    final AudioItem item;

    Audio562228TrackInfoCallback(final Audio562228 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopTrackTimeBlink();
        audio.trackInfoTitle = item.title;
        // A null trackInfo is the failure case: the dialog still opens, with only the title and
        // description filled.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showRefreshAction();
        audio.showDialog(2);
    }
}
