/*
 * Holds the artist, album and year a track info lookup returns.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Tags of a track for the track info dialog.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
