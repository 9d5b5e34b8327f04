package com.dalvodex.mdee;

// Anonymous inner class
final class Audio562228$16 implements MetadataTask.DownloadListener
{
    final Audio562228 this$0;
    final AudioItem val$item;

    Audio562228$16(final Audio562228 audio, final AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo)
    {
        this$0.showTrackInfo(val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String s, final int i)
    {
        // Only codes -3 and -1 store the URL in lastBadUrl. Every other code is ignored.
        switch (i)
        {
            default:
                return;

            case -3:
            case -1:
                this$0.lastBadUrl = s;
                break;
        }
    }
}
