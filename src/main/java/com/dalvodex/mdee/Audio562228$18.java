package com.dalvodex.mdee;

// Anonymous inner class
final class Audio562228$18
    implements Runnable
{

    final Audio562228 this$0;
    final AudioItem val$item;

    Audio562228$18(final Audio562228 audio, final AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback without a lookup result. Only the item's own title and description
        // are shown, and every other field is cleared.
        this$0.removeDialog(3);
        this$0.stopTrackTimeBlink();
        this$0.showRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistView();
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
