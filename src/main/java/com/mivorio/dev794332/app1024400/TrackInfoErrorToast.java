/*
 * Runnable for a failed track info lookup: dismisses dialog 3 and shows a long toast instead of
 * dialog 2.
 */
package com.mivorio.dev794332.app1024400;

import android.widget.Toast;

final class TrackInfoErrorToast
  implements Runnable
{
  final Audio585650 audio;

  TrackInfoErrorToast(Audio585650 audio)
  {
    this.audio = audio;
  }
  @Override
  public final void run() {
    // Removes dialog 3 before showing the failure toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
