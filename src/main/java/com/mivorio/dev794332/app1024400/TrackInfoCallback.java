package com.mivorio.dev794332.app1024400;

final class TrackInfoCallback implements TrackInfoListener
{
  final Audio585650 this$0;
  final AudioItem val$audioItem;

  TrackInfoCallback(Audio585650 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$audioItem = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, and dialog 2 is shown only after every track info field is set.
    this.this$0.removeDialog(3);
    Audio585650.clearLoadingState(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // Null info blanks the fields, so the dialog never shows values left over from an earlier
    // track.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always blank on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Audio585650.bindTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio585650.prepareTrackInfoUi(this.this$0);
    this.this$0.showDialog(2);
  }
}
