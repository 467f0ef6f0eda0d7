package com.mivorio.dev546104.app962101;

/**
 * The offline cache settings. The app offers no settings for them, so caching and downloading
 * are always on.
 */
public final class CachePreferences {

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean canDownload() {
        return true;
    }

    public static boolean canDownloadQueued() {
        return true;
    }
}
