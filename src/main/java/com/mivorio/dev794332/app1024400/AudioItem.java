/*
 * Plain data for one track, passed between components as a Parcelable. The uri decides how the
 * track is handled: asset, remote, or neither. Identity compares only type, uri and title.
 */
package com.mivorio.dev794332.app1024400;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder) or an
 * http address; it is also the cache key.
 */
public class AudioItem implements Parcelable {

    /** The values of the screens' track_types arrays, in upper case. */
    enum TrackType {
        AUDIO, STREAM, PODCAST;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() returns this same shared instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    String title;
    String description;
    String artist;
    String album;
    String year;
    String uri;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains("://");
    }

    /** A remote file (not a live stream) that the cache may download. */
    boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    boolean isSharable() {
        return isRemote();
    }

    boolean isSameTrack(AudioItem other) {
        // Artist, album, year and description are ignored. Two null uris or titles count as equal.
        return other != null && trackType == other.trackType
                && (uri == null ? other.uri == null : uri.equals(other.uri))
                && (title == null ? other.title == null : title.equals(other.title));
    }

    static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; a null and a non-null item are not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel: uri, title, description, type name, artist,
        // album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three reads land in uri, title and
            // description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
