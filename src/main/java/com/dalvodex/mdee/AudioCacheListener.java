package com.dalvodex.mdee;

/**
 * Told by an AudioCacheMap of every change to an entry's state.
 */
public interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
