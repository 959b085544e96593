package com.mivorio.dev794332.app1024400;

import android.widget.Toast;

final class Audio585638$19 implements Runnable
{
    final Audio585638 this$0;

    Audio585638$19(Audio585638 audio585638)
    {
        this.this$0 = audio585638;
    }

    @Override
    public void run()
    {
        // Closes dialog 3 before the error is shown. Length 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
