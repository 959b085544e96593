/*
 * Applies one SET_DOWNLOADED request to a named cache. If AudioCacheService holds a map under that
 * name, it is changed in place. Otherwise the saved file is loaded into a temporary map. Either
 * way the whole map is written back to the file and the result broadcast locally, with requests
 * handled one at a time on the worker thread.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache that is not the one in use: the entry is kept, marked
 * DOWNLOADED with its path, and that cache's file is saved. Replies SAVED with all extras, or
 * ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE = AudioCacheService.PACKAGE;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it has to show a notification.
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no reply.
        if (!(PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra(PACKAGE + ".extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PACKAGE + ".extra.KEY");
        Intent reply = new Intent(PACKAGE + ".AudioCacheUpdater.broadcast.ERROR");
        try {
            // A registered map is updated in place, so a later switch to that cache sees the entry.
            AudioCacheMap map = AudioCacheService.getMap(name);
            if (map == null) {
                // This temporary map is never registered, so only the file records the change. A
                // missing file starts it empty.
                map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                if (getFileStreamPath(name).exists()) {
                    try (InputStream in = openFileInput(name)) {
                        map.read(in);
                    }
                }
            }
            // The keep flag is set first. setStatus notifies a registered map's status listener,
            // and setPath then stores the downloaded file's location.
            map.setKeepFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, intent.getStringExtra(PACKAGE + ".extra.PATH"));
            // Rewrites the whole file, replacing its previous contents.
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.write(out);
            }
            reply.setAction(PACKAGE + ".AudioCacheUpdater.broadcast.SAVED");
            // All of the request's extras are copied, so receivers get the name, key and path
            // back.
            reply.putExtras(intent);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // An IllegalArgumentException here comes from an unknown state name in the saved file.
            reply.putExtra(PACKAGE + ".extra.KEY", key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
