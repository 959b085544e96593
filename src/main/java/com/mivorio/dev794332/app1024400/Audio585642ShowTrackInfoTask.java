/*
 * A Runnable that swaps the progress dialog (id 3) for the track info dialog (id 2) using only the
 * item's title and description. It clears the activity's pending load first.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585642ShowTrackInfoTask implements Runnable {

	Audio585642ShowTrackInfoTask(final Audio585642 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio585642.clearLoadingState(this.audio);
		Audio585642.prepareTrackInfoUi(this.audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio585642.bindTrackInfo(audio);
		// Set after binding and just before dialog 2 is shown.
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}

	private final Audio585642 audio;
	private final AudioItem item;
}
