package com.mivorio.dev794332.app1024400;

final class TrackInfoRunnable
  implements Runnable
{
  final Audio585650 this$0;
  final AudioItem val$audioItem;

  TrackInfoRunnable(Audio585650 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$audioItem = item;
  }
  @Override
  public final void run()
  {
    // Used when no track info is available. It shows dialog 2 with only the item's title and
    // description, and the other fields blank.
    this.this$0.removeDialog(3);
    Audio585650.clearLoadingState(this.this$0);
    Audio585650.prepareTrackInfoUi(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Audio585650.bindTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
