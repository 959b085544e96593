/*
 * Callback for a stream info request: a result goes to Audio585647.applyLoadResult with the stored
 * item, and an error may record the returned HTML on the activity.
 */
package com.mivorio.dev794332.app1024400;

final class TrackInfoResultCallback implements ValueCallbacks.ResultCallback {
    final Audio585647 audio;

    final AudioItem item;

    TrackInfoResultCallback(Audio585647 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio585647.applyLoadResult(this.audio, this.item, streamInfo);
    }
    @Override
    public final void onError(String html, int errno) {
        // Remember the text for error codes -3 and -1.
        if (errno == -3) {
            audio.lastBadHtml = html;
        } else if (errno == -1) {
            audio.lastBadHtml = html;
        }
    }
}
