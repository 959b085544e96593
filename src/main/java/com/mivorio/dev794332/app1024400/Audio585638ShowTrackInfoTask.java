/*
 * A Runnable for the path without track info. It replaces the progress dialog with the track info
 * dialog: it clears the activity's pending load, fills the info fields from the item alone, binds
 * them, sets the showing flag and opens the dialog.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585638ShowTrackInfoTask implements Runnable
{
    final Audio585638 audio;
    final AudioItem item;

    Audio585638ShowTrackInfoTask(Audio585638 audio585638, AudioItem audioItem)
    {
        this.audio = audio585638;
        this.item = audioItem;
    }

    @Override
    public void run()
    {
        // Path without track info: only the item's title and description are shown, and every
        // other field is set to an empty string.
        this.audio.removeDialog(Audio585638.DialogTrackInfoProgress);
        Audio585638.clearLoadingState(this.audio);
        // Here the UI is prepared before the fields are set and bound.
        Audio585638.prepareTrackInfoUi(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio585638.bindTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        // Opened last, after every field and the showing flag are set.
        this.audio.showDialog(Audio585638.DialogTrackInfo);
    }
}
