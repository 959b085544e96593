package com.mivorio.dev794332.app1024400;

import android.widget.Toast;

final class TrackInfoErrorToast
  implements Runnable
{
  final Audio585650 this$0;

  TrackInfoErrorToast(Audio585650 audio)
  {
    this.this$0 = audio;
  }
  @Override
  public final void run() {
    // Removes dialog 3 before showing the failure toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
