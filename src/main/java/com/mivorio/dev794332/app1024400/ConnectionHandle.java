package com.mivorio.dev794332.app1024400;

/**
 * Marker of the cache service connection the screens hold.
 */
interface ConnectionHandle {
}
