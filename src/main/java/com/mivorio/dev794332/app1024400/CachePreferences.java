/*
 * Fixed cache switches: both methods return constants, so caching is always on and automatic
 * downloading is always off.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Cache settings. The app has no settings screen for them, so they keep their defaults.
 */
final class CachePreferences {
    private CachePreferences() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
