package com.dalvodex.mdee;

/**
 * One entry of the audio cache, keyed by the track's uri in AudioCacheMap. The state and the
 * downloaded flag are kept apart: a downloaded track may be PLAYING, PAUSED or STOPPED.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    /** Name of the downloaded file in the cache directory, or "". */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved play position in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
