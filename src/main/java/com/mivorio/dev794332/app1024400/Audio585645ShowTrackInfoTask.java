/*
 * A Runnable that swaps the progress dialog (id 3) for the track info dialog (id 2) on the path
 * without track info, after clearing the activity's pending load.
 */
package com.mivorio.dev794332.app1024400;

final class Audio585645ShowTrackInfoTask implements Runnable {
    
    Audio585645ShowTrackInfoTask(final Audio585645 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's own title and description are shown, other
        // fields blank. The panel is shown before the views refresh.
        outer.removeDialog(3);
        Audio585645.clearLoadingState(outer);
        Audio585645.prepareTrackInfoUi(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio585645.bindTrackInfo(outer);
        // Set after binding and before dialog 2 opens, so the activity already counts the dialog
        // as showing.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio585645 outer;
    final AudioItem item;

}
