/*
 * Runnable for a failed track info request, built with the activity it reports to. The activity's
 * pending-load fields are left untouched.
 */
package com.mivorio.dev794332.app1024400;

import android.widget.Toast;

final class Audio585645TrackInfoErrorTask implements Runnable {
    
    Audio585645TrackInfoErrorTask(final Audio585645 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio585645 outer;
}
