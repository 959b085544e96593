package com.mivorio.dev794332.app1024400;

final class Audio585638$17 implements TrackInfoListener
{
    final Audio585638 this$0;
    final AudioItem val$item;

    Audio585638$17(Audio585638 audio585638, AudioItem audioItem)
    {
        this.this$0 = audio585638;
        this.val$item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        // Closes dialog 3 before the track info is shown in dialog 2.
        this.this$0.removeDialog(3);
        Audio585638.clearLoadingState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info leaves artist, album and year as empty strings, not null.
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio585638.bindTrackInfo(this.this$0);
        // Unlike the path without track info, the UI is prepared here after binding and after the
        // flag is set.
        this.this$0.showingTrackInfo = true;
        Audio585638.prepareTrackInfoUi(this.this$0);
        this.this$0.showDialog(2);
    }
}
