/*
 * Loads one named cache file on the IntentService worker thread: a fresh map sized by
 * AudioCacheService.getDefaultSize() is filled from the file and registered under the same name,
 * and the outcome goes out as a local broadcast. Intents are handled one at a time, so two loads
 * never run at once in this service.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file of a name into a new map, registers it under the name and
 * replies LOADED, FILE_NOT_FOUND or ERROR, echoing the name and the merge flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // This default covers a null or empty name and a missing file, in which case nothing is
        // read or registered.
        String result = "FILE_NOT_FOUND";
        if (name != null && name.length() > 0 && getFileStreamPath(name).exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            try (InputStream in = openFileInput(name)) {
                map.read(in);
                AudioCacheService.registerMap(name, map);
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent(AudioCacheService.PACKAGE + ".AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        // The flag defaults to false when the request lacks it.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
