/*
 * Reads the tag map of an asset through its descriptor's stream in doInBackground, then hands it
 * to the receiver in onPostExecute. A read error leaves the map as it was, so the receiver still
 * gets a map.
 */
package com.mivorio.dev794332.app1024400;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the ID3 tags of a bundled (uncompressed) MP3 asset.
 */
class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {

    /**
     * Starts empty, so a failed read still gives the receiver a non-null map.
     */
    private Map<String, String> tags = new HashMap<>();

    AssetMetadataTask(MetadataResultReceiver receiver) {
        super(receiver);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        try (InputStream in = fd.createInputStream()) {
            // try-with-resources closes the stream even when readTags throws.
            tags = readTags(in);
        } catch (IOException e) {
            // No tags: the dialog shows the playlist's title.
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // An asset descriptor carries no file name.
        receiver.receiverFoundHeader(null, tags);
    }
}
