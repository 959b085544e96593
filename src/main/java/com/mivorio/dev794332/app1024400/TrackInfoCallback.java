/*
 * Fills the track info fields of the Audio585650 it was built with from a lookup result and the
 * item's own title and description, then shows dialog 2.
 */
package com.mivorio.dev794332.app1024400;

final class TrackInfoCallback implements TrackInfoListener
{
  final Audio585650 audio;
  final AudioItem item;

  TrackInfoCallback(Audio585650 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, and dialog 2 is shown only after every track info field is set.
    this.audio.removeDialog(3);
    Audio585650.clearLoadingState(this.audio);
    // Title and description always come from the item, whatever the lookup returned.
    this.audio.trackInfoTitle = this.item.title;
    // Null info blanks the fields, so the dialog never shows values left over from an earlier
    // track.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always blank on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio585650.bindTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    // Unlike TrackInfoRunnable, prepareTrackInfoUi runs here only after the fields are bound and
    // showingTrackInfo is set.
    Audio585650.prepareTrackInfoUi(this.audio);
    this.audio.showDialog(2);
  }
}
