package com.dalvodex.mdee;

/**
 * The cache service as the screens hold it; they only ever null a field of this type.
 */
public interface AudioCacheApi {
}
