/*
 * Holds the mutable cache record of one track: a CacheState, a keep flag, the cached file's path
 * and a priority. copy returns a separate object, so a caller can change the copy without touching
 * the original.
 */
package com.mivorio.dev794332.app1024400;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track's cached file.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheState state = CacheState.NONE;
    /** The file is kept in the cache. */
    boolean keep;
    /** Path of the cached file. */
    String fileName = "";
    int priority;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; the strings are immutable, so the copy can share fileName.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.keep = keep;
        item.fileName = fileName;
        item.priority = priority;
        return item;
    }
}
