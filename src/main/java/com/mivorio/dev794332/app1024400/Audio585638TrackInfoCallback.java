/*
 * Receives the track info for one item and opens the activity's track info dialog with it. It
 * closes the progress dialog and clears the pending load. It then copies title and description
 * from the item and artist, album and year from the info, binds the fields, sets the showing flag,
 * prepares the UI and shows the dialog.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585638TrackInfoCallback implements TrackInfoListener
{
    final Audio585638 audio;
    final AudioItem item;

    Audio585638TrackInfoCallback(Audio585638 audio585638, AudioItem audioItem)
    {
        this.audio = audio585638;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        // Closes the progress dialog before the track info dialog is shown.
        this.audio.removeDialog(Audio585638.DialogTrackInfoProgress);
        Audio585638.clearLoadingState(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, not null.
        if (info != null)
        {
            // Copied as given: a null artist, album or year inside a non-null info stays null and
            // is not replaced with an empty string.
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        // The description always comes from the item, never from the info.
        this.audio.trackInfoDescription = this.item.description;
        Audio585638.bindTrackInfo(this.audio);
        // Unlike the path without track info, the UI is prepared here after binding and after the
        // flag is set.
        this.audio.showingTrackInfo = true;
        Audio585638.prepareTrackInfoUi(this.audio);
        this.audio.showDialog(Audio585638.DialogTrackInfo);
    }
}
