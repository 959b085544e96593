/*
 * Opens the track info dialog (id 2) for one item after closing the progress dialog (id 3).
 * Artist, album and year come from the received info; title and description come from the item.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585642TrackInfoCallback implements TrackInfoListener {

	Audio585642TrackInfoCallback(final Audio585642 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio585642.clearLoadingState(this.audio);
		// The title is the item's own even when info is present.
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank so values from
		// an earlier track don't show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast section is blanked on every path through this callback.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio585642.bindTrackInfo(audio);
		audio.trackInfoShowing = true;
		// Playback pauses before the track info dialog opens.
		Audio585642.prepareTrackInfoUi(audio);
		audio.showDialog(2);
	}
	
	private final Audio585642 audio;
	private final AudioItem item;
}
