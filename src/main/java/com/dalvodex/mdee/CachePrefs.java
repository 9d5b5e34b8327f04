package com.dalvodex.mdee;

/**
 * The offline cache settings. The app offers no screen to change them, so both are fixed on.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left QUEUED, as by a restart before they began, are queued again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
