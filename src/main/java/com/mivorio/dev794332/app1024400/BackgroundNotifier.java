/*
 * Posts a single playback notification when the app goes to the background and removes it when the
 * app comes back. onBackground builds it only while AudioService.instance is playing a playlist
 * whose owner activity class is known, and tapping it opens that activity with the
 * fromNotification extra set. The static notifiedContext is the state the two calls share:
 * onBackground sets it after posting, and onForeground uses it to cancel and then clears it.
 * Calling onForeground with nothing posted does nothing.
 */
package com.mivorio.dev794332.app1024400;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * While a track plays and the app is in the background, a notification leads back to the
 * playing screen.
 */
final class BackgroundNotifier {

    /**
     * Every post reuses this id, so a new notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /** Context of the posted notification; null when none is posted. */
    private static Context notifiedContext;

    private BackgroundNotifier() {
    }

    static void onForeground() {
        if (notifiedContext != null) {
            manager(notifiedContext).cancel(NOTIFICATION_ID);
            notifiedContext = null;
        }
    }

    static void onBackground(Context appContext) {
        final AudioService service = AudioService.instance;
        if (appContext == null || service == null || !service.isPlaying()) return;
        final Playlist playlist = service.getPlaylist();
        if (playlist == null || playlist.ownerClassName == null) return;

        final Intent intent = new Intent().setClassName(appContext, playlist.ownerClassName)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras on each post.
        final PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager manager = manager(appContext);
        // Notification channels exist only from API 26, and creating the same channel id again on
        // each post is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(service.getNowPlayingText())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
        notifiedContext = appContext;
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
