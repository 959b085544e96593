/*
 * Registers itself with LocalBroadcastManager on construction and collects every matching intent
 * in a copy-on-write list. await polls that list. The list type lets await remove entries while
 * iterating, and lets deliveries add to it at the same time.
 */
package com.mivorio.dev794332.app1024400;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: records the local broadcasts of the given actions, in order. */
class LocalBroadcasts extends BroadcastReceiver {
    final List<Intent> received = new CopyOnWriteArrayList<>();

    LocalBroadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Broadcasts whose intents carry CATEGORY_DEFAULT only match a filter that lists that
        // category. Intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of this action arrives (worker threads keep going); removes and returns it. */
    Intent await(String action) throws InterruptedException {
        // Polls every 10 ms for up to 15 s. Each pass idles the main looper, so results that
        // worker threads posted to it are delivered before the list is checked.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if (action.equals(i.getAction())) {
                    // Removal means a second await for the same action needs a new broadcast and
                    // cannot pick up this one again.
                    received.remove(i);
                    return i;
                }
            }
        }
        fail("no broadcast " + action + ", got " + received);
        return null;
    }
}
