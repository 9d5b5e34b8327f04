package com.dalvodex.mdee;

import com.dalvodex.mdee.MetadataTask.DownloadListener;

/**
* Passes the downloaded SHOUTcast info on for the item; for errors -1 and -3 the stream URL is kept.
*/
final class Audio562244ShoutcastInfoListener implements DownloadListener {
    private final Audio562244 outer;
    private final AudioItem item;

    Audio562244ShoutcastInfoListener(Audio562244 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -1 and -3 keep the URL, and each later one overwrites the earlier.
        // Every other error code is ignored without any report.
        switch (errorCode) {
        default:
            break;
        case -1:
            /* fall through */
        case -3:
            outer.lastBadUrl = url;
            break;
        }
    }
}
