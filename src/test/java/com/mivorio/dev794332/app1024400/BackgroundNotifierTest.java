/*
 * Checks that leaving the foreground while AudioService is playing posts one notification, and
 * that the notification leads back to the playlist's owner screen. With nothing playing, nothing
 * is posted, and bringing a screen back withdraws the notification. The app's foreground state is
 * driven only through the lifecycle of one plain Activity. Playback starts by sending the service
 * its own play action.
 */
package com.mivorio.dev794332.app1024400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** MivorioApplication's foreground changes, as its activity callbacks see them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundNotifierTest {

    @Test
    public void goingToTheBackgroundWhilePlayingPostsANotificationBackToTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every source reports 60000 ms of duration and no preparation delay, so ShadowMediaPlayer
        // can prepare the http address without any network.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio585645/playlist_2", "Three");
        // The test expects the notification's content intent to target this class (see the check
        // on its component further down).
        builder.ownerClassName = "com.mivorio.dev794332.app1024400.Audio585645";
        controller.get().setPlaylist(builder.addTracks(new String[]{"http://media.example.com/a.mp3"},
                new String[]{"A"}, new String[]{""}, new String[]{"audio"}).build());

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only started screen is what makes the app count itself as in
        // the background.
        screen.pause().stop();
        assertEquals("not playing: nothing to bring back", 0, notifications.size());

        screen.restart().resume();
        // Track index 0 picks the single track added above.
        controller.withIntent(new Intent(controller.get().getPlayAction()).putExtra(
                "com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", 0)).startCommand(0, 1);
        // Runs the main looper so that playback callbacks posted to it finish before the screen
        // goes to the background.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop();
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev794332.app1024400.Audio585645", back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));

        // Restarting the screen brings the app back to the foreground, and the test expects the
        // notification to be gone by then.
        screen.restart();
        assertEquals(0, notifications.size());
    }
}
