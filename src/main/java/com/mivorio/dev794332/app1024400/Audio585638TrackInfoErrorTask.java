/*
 * Error path for a track info request. It closes the progress dialog and shows a long toast. The
 * activity's pending-load fields are not cleared here.
 */
package com.mivorio.dev794332.app1024400;

import android.widget.Toast;

final class Audio585638TrackInfoErrorTask implements Runnable
{
    final Audio585638 audio;

    Audio585638TrackInfoErrorTask(Audio585638 audio585638)
    {
        this.audio = audio585638;
    }

    @Override
    public void run()
    {
        // Closes the progress dialog before the error is shown.
        this.audio.removeDialog(Audio585638.DialogTrackInfoProgress);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
