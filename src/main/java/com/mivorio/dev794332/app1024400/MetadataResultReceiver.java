package com.mivorio.dev794332.app1024400;

import java.util.Map;

/**
 * Receives the result of a metadata task; each caller overrides the method of its lookup.
 */
class MetadataResultReceiver {

    /**
     * Status of the stream at address; info is StreamInfo.empty() when none could be read.
     */
    public void receiverFoundShoutcast(String address, StreamInfo info, boolean isPlaying) {
    }

    /**
     * Tags of a file ("title", "artist", "album", "year"); empty when it has none.
     */
    public void receiverFoundHeader(String fileName, Map<String, String> tags) {
    }
}
