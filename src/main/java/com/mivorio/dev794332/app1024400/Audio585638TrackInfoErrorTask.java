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
        // Closes dialog 3 before the error is shown. Length 1 is Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
