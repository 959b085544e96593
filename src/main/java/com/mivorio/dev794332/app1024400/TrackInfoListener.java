/*
 * Callback interface that hands a track info result to its receiver.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Receives the tags of a track; info may be null when none were found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
