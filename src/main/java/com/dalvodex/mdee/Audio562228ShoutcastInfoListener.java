/*
 * Passes the result of a SHOUTcast metadata download for one item back to its screen. A result
 * goes to showTrackInfo with the item, and a failure may leave its URL in the screen's lastBadUrl.
 */
package com.dalvodex.mdee;

final class Audio562228ShoutcastInfoListener implements MetadataTask.DownloadListener
{
    final Audio562228 audio;
    final AudioItem item;

    Audio562228ShoutcastInfoListener(final Audio562228 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo)
    {
        // Uses the item fixed at construction.
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode)
    {
        // Only codes -3 and -1 store the URL in lastBadUrl. Every other code is ignored.
        switch (errorCode)
        {
            default:
                return;

            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
    }
}
