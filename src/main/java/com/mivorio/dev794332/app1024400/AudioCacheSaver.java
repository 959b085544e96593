/*
 * Saves the map that AudioCacheService holds under a name into the app-private file of that name,
 * as a started foreground IntentService. It reports the result as a local broadcast. The
 * notification is set up once per service instance in onCreate, before any intent is handled.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache name to the app-private file of that name and replies
 * SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it has to show a notification.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(name);
        // Stays ERROR when no map comes back for the name, and then no file is touched.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE truncates an existing file, so a write that fails midway can leave it
            // shorter than before.
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(AudioCacheService.PACKAGE + ".AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
