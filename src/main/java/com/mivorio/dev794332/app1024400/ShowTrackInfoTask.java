/*
 * Runnable that shows track info built from an AudioItem alone: it removes dialog 3, resets the
 * loading state, fills in the title and description, blanks the artist, album, year and shoutcast
 * fields, then shows dialog 2.
 */
package com.mivorio.dev794332.app1024400;

final class ShowTrackInfoTask implements Runnable {
    final Audio585647 audio;

    final AudioItem item;

    ShowTrackInfoTask(Audio585647 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio585647.clearLoadingState(this.audio);
        Audio585647.prepareTrackInfoUi(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio585647.bindTrackInfo(this.audio);

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
