/*
 * Replaces the progress dialog (id 3) with a long error toast. The pending-load fields are not
 * cleared here.
 */
package com.mivorio.dev794332.app1024400;

import android.widget.Toast;

final class Audio585642TrackInfoErrorTask implements Runnable {

	Audio585642TrackInfoErrorTask(final Audio585642 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio585642 audio;

}
