/*
 * Track info listener for one item. It turns a received TrackInfo, or null, into the activity's
 * track info fields and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585645TrackInfoCallback implements TrackInfoListener {
    
    Audio585645TrackInfoCallback(final Audio585645 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 opens. Null info blanks artist, album and year,
        // while title and description always come from the item. Fields are set before the views
        // refresh, and the panel is shown afterwards.
        outer.removeDialog(3);
        Audio585645.clearLoadingState(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            // Copied as given: a null artist, album or year inside a non-null info stays null
            // rather than blank.
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Blank on this path whatever info holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio585645.bindTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio585645.prepareTrackInfoUi(outer);
        outer.showDialog(2);
    }

    final Audio585645 outer;
    final AudioItem item;

}
