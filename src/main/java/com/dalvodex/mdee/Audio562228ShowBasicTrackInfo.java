/*
 * Fills an Audio562228 screen's track-info fields from the item's title and description alone,
 * empties artist, album, year and Shoutcast, refreshes the playlist view and then shows dialog 2.
 */
package com.dalvodex.mdee;

final class Audio562228ShowBasicTrackInfo
    implements Runnable
{

    final Audio562228 audio;
    final AudioItem item;

    Audio562228ShowBasicTrackInfo(final Audio562228 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTrackTimeBlink();
        audio.showRefreshAction();
        audio.trackInfoTitle = item.title;
        // Empty strings, not nulls, replace the previous track's tags.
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
