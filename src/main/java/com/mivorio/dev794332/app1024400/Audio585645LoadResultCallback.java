/*
 * Routes a load result for one item to Audio585645.applyLoadResult on the activity it was built
 * with. The item reference is final, so each request reports for its own item.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585645LoadResultCallback implements ValueCallbacks.ResultCallback {
    
    Audio585645LoadResultCallback(final Audio585645 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo result) {
        Audio585645.applyLoadResult(outer, item, result);
    }

    @Override
    public final void onError(final String body, final int statusCode) {
        // Only status codes -3 and -1 keep the body in lastBadHtml; other failures are ignored.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = body;
        }
    }

    final Audio585645 outer;
    final AudioItem item;

}
