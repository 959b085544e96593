/*
 * Sets up one screen test in its constructor. MediaHost serves stubs/media as the HTTP proxy,
 * every media source gets a fixed duration, and binding AudioService returns the binder of the
 * instance held in audio. open launches a screen the way the dashboard does, and runUntil pumps
 * the main looper and delivers every service start. stop tears down all of it, so a test must call
 * stop before the next one builds a new driver.
 */
package com.mivorio.dev794332.app1024400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import mediahost.MediaHost;

/**
 * Test helper: opens a screen as the dashboard does, with the bound AudioService in place, the
 * media host answering the track data's http addresses, and every service the app starts handed
 * to its class.
 */
class ScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /**
     * There is one controller per service class name. Later start intents for the same class reach
     * the same instance, as they do for a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private MediaHost host;
    ActivityController<? extends Activity> controller;
    /**
     * Every activity opened, dashboards included, is kept here so that stop can destroy it.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    ScreenDriver() throws IOException {
        host = MediaHost.start(new File("stubs/media")).useAsProxy();
        // Every source reports 90000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // bindService calls for AudioService get this instance's binder, so the screen and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        services.put(AudioService.class.getName(), audio);
    }

    /**
     * Stops the screens and services, so no receiver of theirs stays registered with the
     * process-wide LocalBroadcastManager for the next test.
     */
    void stop() {
        for (ActivityController<? extends Activity> opened : screens) {
            // Screens a test has already destroyed are skipped.
            if (!opened.get().isDestroyed()) {
                opened.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        host.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Taps the dashboard item at position and starts the screen it launches. */
    <T extends Activity> T open(int position, Class<T> screen) {
        return open(position, screen, launch -> { });
    }

    /** As open, with the launch intent changed first, as another app's launch would be. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(int position, Class<T> screen, Consumer<Intent> change) {
        ActivityController<Dashboard_000> dashboardController = Robolectric.buildActivity(Dashboard_000.class).setup();
        screens.add(dashboardController);
        Dashboard_000 dashboard = dashboardController.get();
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The click runs the dashboard's own launch code, and the intent it starts is read from
        // the shadow rather than opened by Robolectric.
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // Also takes the launch off the plain started-activity queue, so a later check of that
        // queue starts empty.
        shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The change is applied before the screen is built, so the screen sees the changed intent
        // from onCreate on.
        change.accept(intent);
        controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return (T) controller.get();
    }

    Activity screen() {
        return controller.get();
    }

    RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /** The row at position, laid out. */
    View row(int position) {
        RecyclerView list = list();
        // Measuring and laying out at 1080×1920 makes sure the row's view holder exists before it
        // is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu entry at index. */
    void contextMenu(int row, int index) {
        row(row).performLongClick();
        // The context menu appears as a platform AlertDialog, which is a different class from the
        // support AlertDialog that trackInfo waits for.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    /** Track info (the first context menu entry) of the row: the dialog once it shows. */
    Dialog trackInfo(int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so a second look needs a
        // new one.
        screen().removeDialog(2);
        contextMenu(row, 0);
        // The wait ends when the latest dialog is a support AlertDialog that is showing, which is
        // the track info dialog and not the context menu.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the view in the row, dialog or screen, null when it is hidden. */
    static String text(Object parent, int id) {
        // parent must be a View, a Dialog or an Activity, and the id must exist in it and name a
        // TextView.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : parent instanceof Dialog
                ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    /** Runs the app (main looper, started services, worker threads) until done is true. */
    void runUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every service start recorded by the shadow is delivered until none are left, so
            // services started during the same pass also run.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            if (done.call()) {
                return;
            }
        }
        // Reached only after the 15 s of polling, at 10 ms intervals, pass without done becoming
        // true.
        fail("timed out");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController controller = services.get(name);
        if (controller == null) {
            // The service class is loaded from the intent's component name and created only once.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }
}
