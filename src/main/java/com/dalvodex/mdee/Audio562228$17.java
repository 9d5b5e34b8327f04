package com.dalvodex.mdee;

// Anonymous inner class
final class Audio562228$17 implements ResultCallback
{
    final Audio562228 this$0;
    final AudioItem val$item;

    Audio562228$17(final Audio562228 audio, final AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the track-info dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopTrackTimeBlink();
        this$0.trackInfoTitle = val$item.title;
        // When no TrackInfo arrives, artist, album and year are cleared, so values from an earlier
        // track are not shown.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistView();
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.showRefreshAction();
        this$0.showDialog(2);
    }
}
