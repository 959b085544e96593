/*
 * The track list never changes after construction, and playing moves an index through it. With
 * SHUFFLE, a separate list of track indices, playOrder, gives the play sequence. previous and
 * advance go through playPosition and playAt, so one stepping logic serves both orders.
 * PlaylistBuilder fills the tracks, expanding podcast feeds, and PlaylistLoader writes and reads
 * the JSON form, which holds neither playOrder nor playerState.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The tracks of one screen, the current track and the play modes. Built from resource arrays by
 * PlaylistBuilder, saved and loaded as JSON by PlaylistLoader.
 */
class Playlist {

    enum SaveMode { AUTOMATIC }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    enum AdvanceReason { MANUAL, COMPLETED }

    String playlistId;
    String ownerClassName;
    String title;
    String titleOverride;
    String artistOverride;
    String descriptionOverride;
    String typeOverride;
    /** Asset sub-folder of the asset tracks; null or "" for none. */
    String folder;
    SaveMode saveMode;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /**
     * Not saved in the JSON form; PlaylistAdapter reads it for the label of the current row.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores only valid indices.
     */
    private int currentIndex = -1;
    /** With SHUFFLE, the positions of the tracks in the order they play; the tracks never move. */
    private List<Integer> playOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when a track type is podcast, so the manager must expand the playlist. */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // True at the first entry that parses as PODCAST.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (parseType(type) == AudioItem.TrackType.PODCAST) return true;
        }
        return false;
    }

    static void ensureLoaded() {
    }

    private static AudioItem.TrackType parseType(String type) {
        // A null type counts as AUDIO; names are trimmed and upper-cased in Locale.US, so "
        // podcast" matches PODCAST on any device locale, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        return type == null ? AudioItem.TrackType.AUDIO : AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** A bad index leaves no current track (-1). */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // Without the -1 test, a playlist with no current track would report position -1 as
        // current.
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks without a uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Makes a new random play order with the current track first; no track moves. */
    void shuffle() {
        // Example: with 4 tracks and current 2, the list gets 0, 1, 3, is shuffled to, say, 3, 0,
        // 1, and then 2 goes in front, giving 2, 3, 0, 1. With no current track all indices are
        // shuffled; the size always equals the track count.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) order.add(0, currentIndex);
        playOrder = order;
    }

    /** The play order with SHUFFLE (made when there is none for these tracks), else null. */
    private List<Integer> shuffledOrder() {
        if (playbackOrder != PlaybackOrder.SHUFFLE) return null;
        // Rebuilt only when the size no longer matches; different tracks of equal count keep the
        // old order.
        if (playOrder == null || playOrder.size() != items.size()) shuffle();
        return playOrder;
    }

    /** Where the current track stands in the play order; -1 for none. */
    private int playPosition() {
        List<Integer> order = shuffledOrder();
        // In shuffle, the play position is the current index's place in playOrder; it is -1 when
        // no track is current.
        return order == null ? currentIndex : order.indexOf(currentIndex);
    }

    private void playAt(int position) {
        List<Integer> order = shuffledOrder();
        currentIndex = order == null ? position : order.get(position);
    }

    void previous() {
        if (items.isEmpty()) return;
        int position = playPosition();
        // The first position, or no current track (-1), wraps to the last: with 5 tracks, position
        // 0 goes to 4.
        playAt(position <= 0 ? items.size() - 1 : position - 1);
    }

    /**
     * Moves to the next track in play order. A manual move wraps at the end. At the end of a
     * track, ONE_TRACK stays, ALL_TRACKS wraps and OFF stays on the last track.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) return;
        // ONE_TRACK after completion keeps the same track; a manual move still steps.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) return;
        int position = playPosition();
        // With 3 tracks at position 2 after completion, OFF changes nothing and ALL_TRACKS goes to
        // position 0. With no current track, position -1 leads to position 0.
        if (position < items.size() - 1) {
            playAt(position + 1);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            playAt(0);
        }
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
    }

    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        // Play orders are compared as well; two null orders count as equal.
        return Objects.equals(playOrder, other.playOrder);
    }

    /** Same playlist, same tracks in the same order, the same play order and the same current track. */
    boolean isEquivalentTo(Object other) {
        if (!(other instanceof Playlist)) return false;
        Playlist p = (Playlist) other;
        return isSamePlaylist(p) && hasSameOrder(p) && currentIndex == p.currentIndex;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // org.json's put with a null value leaves the key out, so null fields and a null saveMode
        // are absent from the file and come back as null through optString and has().
        o.put("playlistId", playlistId).put("ownerClassName", ownerClassName).put("title", title)
                .put("titleOverride", titleOverride).put("artistOverride", artistOverride)
                .put("descriptionOverride", descriptionOverride).put("typeOverride", typeOverride)
                .put("folder", folder).put("saveMode", saveMode != null ? saveMode.name() : null)
                .put("repeatMode", repeatMode.name()).put("playbackOrder", playbackOrder.name())
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.trackType.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return o.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        // tracks, each track's type, repeatMode and playbackOrder are required. A missing one
        // throws JSONException and an unknown enum name throws IllegalArgumentException;
        // PlaylistLoader.load turns both into FAILED.
        JSONArray tracks = o.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.year = t.optString("year", null);
            items.add(item);
        }
        Playlist p = new Playlist(items);
        p.playlistId = o.optString("playlistId", null);
        p.ownerClassName = o.optString("ownerClassName", null);
        p.title = o.optString("title", null);
        p.titleOverride = o.optString("titleOverride", null);
        p.artistOverride = o.optString("artistOverride", null);
        p.descriptionOverride = o.optString("descriptionOverride", null);
        p.typeOverride = o.optString("typeOverride", null);
        p.folder = o.optString("folder", null);
        p.saveMode = o.has("saveMode") ? SaveMode.valueOf(o.getString("saveMode")) : null;
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.playbackOrder = PlaybackOrder.valueOf(o.getString("playbackOrder"));
        // A saved index out of range gives -1: an index of 7 with 5 tracks leaves no current
        // track.
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        // playOrder is not saved, so a shuffled playlist gets a new random order with the current
        // track first.
        if (p.playbackOrder == PlaybackOrder.SHUFFLE) p.shuffle();
        return p;
    }

    /**
     * Builds a playlist from four parallel arrays (files, titles, descriptions, track types).
     * Each podcast track is replaced by the items of its RSS feed, fetched over HTTP; the
     * managers run that on their worker thread and may cancel it from the main thread.
     */
    static class PlaylistBuilder {
        String playlistId;
        String ownerClassName;
        String title;
        String titleOverride;
        String artistOverride;
        String descriptionOverride;
        String typeOverride;
        SaveMode saveMode;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending stays true until addTracks starts, and running is true only while it runs. These
         * fields and cancelled are volatile because other threads poll them.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by addFeed and read by the addTracks loop and build(); it is never cleared.
         */
        private boolean failed;
        /**
         * Published by addFeed so cancel() on another thread can disconnect the download in
         * progress.
         */
        private volatile HttpURLConnection connection;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // Stops at the first cancel or failed feed. Missing entries in shorter arrays read as
            // null through at(), and a null type is AUDIO: with 3 files and 2 types, the third
            // track is AUDIO.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = parseType(at(trackTypes, i));
                if (type == AudioItem.TrackType.PODCAST) {
                    // The feed's items are added in place of this entry, so one podcast entry can
                    // yield many tracks or none.
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            running = false;
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /** Adds one audio track per feed item with an enclosure; a feed that fails fails the build. */
        private void addFeed(String feedUrl) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Stored before the cancelled check, so a cancel() in between either sees the
                // connection and disconnects it or is seen by the check.
                connection = c;
                if (cancelled) return;
                // 15 s to connect and 30 s between reads; expiry throws SocketTimeoutException, an
                // IOException, which fails the build.
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                try (InputStream in = c.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    String itemTitle = null, description = null, enclosure = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // plain elements only, so <itunes:title> or <media:description> replaces nothing
                        String name = "".equals(parser.getNamespace()) ? parser.getName() : null;
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(name)) {
                                inItem = true;
                                // Cleared at each <item> so an item lacking a field does not
                                // inherit the previous item's value.
                                itemTitle = description = enclosure = null;
                            } else if (inItem && "title".equals(name)) {
                                itemTitle = parser.nextText();
                            } else if (inItem && "description".equals(name)) {
                                description = parser.nextText();
                            } else if (inItem && "enclosure".equals(name)) {
                                // A missing url attribute leaves null, and the item is then
                                // dropped.
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            // Tracks are added at </item> in feed order, and only when there is an
                            // enclosure; title and description may be null. A feed of 3 items, one
                            // without an enclosure, gives 2 tracks.
                            inItem = false;
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, itemTitle, description, AudioItem.TrackType.AUDIO));
                            }
                        }
                    }
                } finally {
                    c.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // The loop in addTracks then stops and build() returns null, discarding any tracks
                // already added.
                failed = true;
            } catch (RuntimeException e) {
                // a cancel's disconnect may pull the connection from under the request
                if (!cancelled) throw e;
            }
        }

        /** The playlist, or null when a feed could not be fetched. */
        Playlist build() {
            // Only a failed feed gives null; after cancel(), the tracks added so far are still
            // built.
            if (failed) return null;
            // Copied so a later addTracks on this builder does not change the built playlist.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.playlistId = playlistId;
            p.ownerClassName = ownerClassName;
            p.title = title;
            p.titleOverride = titleOverride;
            p.artistOverride = artistOverride;
            p.descriptionOverride = descriptionOverride;
            p.typeOverride = typeOverride;
            p.saveMode = saveMode;
            p.repeatMode = repeatMode;
            p.playbackOrder = playbackOrder;
            // Starts at the first track; with no tracks, the index becomes -1.
            p.setCurrentIndex(0);
            // Shuffled after the index is set so the first track leads the play order.
            if (playbackOrder == PlaybackOrder.SHUFFLE) p.shuffle();
            return p;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        /** Called from the main thread; drops a feed download in progress. */
        void cancel() {
            // Set first so the addTracks loop and addFeed's check stop; disconnect() then ends a
            // blocking connect or read.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /** Saves a playlist to, or loads one from, a JSON file in the app's private files. */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /** Time of the loaded file, epoch ms. */
        long lastModified;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        private void setState(State newState) {
            // Once the state is CANCELLED, no later setState changes it.
            if (state != State.CANCELLED) state = newState;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            // The file lives in the app's private files directory; a missing one throws
            // FileNotFoundException before the state leaves PENDING.
            try (InputStream in = new FileInputStream(file)) {
                setState(State.RUNNING);
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time until the end of the file or a cancel.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
                // A cancelled load returns without an exception and keeps the earlier playlist.
                if (isCancelled()) return;
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                setState(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                // Parse errors and bad enum names set FAILED and reach the caller as IOException.
                throw new IOException(e);
            }
        }

        void save(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            // MODE_PRIVATE replaces an existing file of that name; the playlist must have been
            // given to the constructor.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                setState(State.FINISHED);
            } catch (JSONException | IOException e) {
                setState(State.FAILED);
                // IOExceptions pass through unchanged; JSON errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        Playlist createPlaylist(Context context) {
            return playlist;
        }
    }
}
