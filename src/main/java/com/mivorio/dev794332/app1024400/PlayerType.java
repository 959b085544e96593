/*
 * A single-constant enum; PodcastPreferences always returns STREAM.
 */
package com.mivorio.dev794332.app1024400;

/** How the screens play tracks; they keep the value only. */
enum PlayerType {
    STREAM
}
