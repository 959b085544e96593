package com.mivorio.dev794332.app1024400;

final class Audio585638$18 implements Runnable
{
    final Audio585638 this$0;
    final AudioItem val$item;

    Audio585638$18(Audio585638 audio585638, AudioItem audioItem)
    {
        this.this$0 = audio585638;
        this.val$item = audioItem;
    }

    @Override
    public void run()
    {
        // Path without track info: only the item's title and description are shown, and every
        // other field is set to an empty string.
        this.this$0.removeDialog(3);
        Audio585638.clearLoadingState(this.this$0);
        // Here the UI is prepared before the fields are set and bound.
        Audio585638.prepareTrackInfoUi(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio585638.bindTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
