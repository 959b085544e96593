/*
 * Callback taking a cache entry's key and its new CacheItem state.
 */
package com.mivorio.dev794332.app1024400;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
