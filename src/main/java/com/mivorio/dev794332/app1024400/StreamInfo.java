/*
 * Plain holder of the counts and song title parsed from a Shoutcast status page, with one shared
 * default instance meaning no data.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Status of a Shoutcast stream server, as its status page /7.html gives it.
 */
class StreamInfo {

    /**
     * Holds all-zero counts and an empty title as long as no caller writes to its fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    /**
     * 0 when the server has no source (offline).
     */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The shared "no data" instance; callers compare with ==.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
