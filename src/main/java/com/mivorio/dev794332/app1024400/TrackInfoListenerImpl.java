/*
 * Listener that receives a track info lookup and shows it in dialog 2 on the Audio585647 activity.
 * It takes the title and description from the AudioItem and the artist, album and year from the
 * result, after removing dialog 3.
 */
package com.mivorio.dev794332.app1024400;

final class TrackInfoListenerImpl implements TrackInfoListener {
  final Audio585647 audio ;
  final AudioItem item ;
  TrackInfoListenerImpl( Audio585647 audio_, AudioItem item_ ) {
    audio = audio_ ;
    item = item_ ;
  }
  @Override
  public final void onTrackInfo( TrackInfo trackInfo ) {
    audio.removeDialog(3);

    Audio585647.clearLoadingState(audio);
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio585647.bindTrackInfo(audio);

    audio.showingTrackInfo = true;
    Audio585647.prepareTrackInfoUi(audio);
    audio.showDialog(2);
  }
}
