/*
 * Runnable that shows dialog 2 for an item with no lookup result, the fields set as
 * TrackInfoCallback sets them for null info.
 */
package com.mivorio.dev794332.app1024400;

final class TrackInfoRunnable
  implements Runnable
{
  final Audio585650 audio;
  final AudioItem item;

  TrackInfoRunnable(Audio585650 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run()
  {
    // Used when no track info is available. It shows dialog 2 with only the item's title and
    // description, and the other fields blank.
    this.audio.removeDialog(3);
    Audio585650.clearLoadingState(this.audio);
    // prepareTrackInfoUi runs here before the fields are set and bound, the reverse of
    // TrackInfoCallback's order.
    Audio585650.prepareTrackInfoUi(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio585650.bindTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
