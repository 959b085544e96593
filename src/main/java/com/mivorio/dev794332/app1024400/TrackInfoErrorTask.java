/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * with the activity as the toast's context.
 */
package com.mivorio.dev794332.app1024400;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio585647 audio;

    TrackInfoErrorTask(Audio585647 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
