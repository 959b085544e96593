/*
 * Only a namespace for the nested callback interface; the private constructor keeps it from being
 * created.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Callback types of the metadata lookups.
 */
final class ValueCallbacks {

    private ValueCallbacks() {
    }

    /**
     * Result of a stream status lookup, or the page and code of a failed one.
     */
    interface ResultCallback {
        void onResult(StreamInfo result);

        void onError(String html, int errorCode);
    }
}
