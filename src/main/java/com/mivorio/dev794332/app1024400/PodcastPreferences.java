/*
 * Holds no state; getPlayerType ignores its context and always returns STREAM.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;

/** The player preferences of the screens. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
