/*
 * Starts another screen of the app by class name from a given activity and then gives AdLoader the
 * chance to show an interstitial over that activity. The shared-element pairs are filtered first.
 * The scene transition is used only when at least one pair with a view remains and the device runs
 * API 21 or later; otherwise the screen starts without transition options.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the screen a dashboard item names, with its shared-element transition when pairs are
 * given, and shows a loaded interstitial over the dashboard.
 */
final class ActivityLauncher {
    private ActivityLauncher() {
    }

    @SafeVarargs
    static void launch(Activity from, String activityClassName, Pair<View, String>... sharedElements) {
        Intent intent = new Intent();
        intent.setClassName(from, activityClassName);
        // A window without a status or navigation bar background has no such view to share.
        List<Pair<View, String>> present = new ArrayList<>();
        for (Pair<View, String> pair : sharedElements) {
            if (pair.first != null) {
                present.add(pair);
            }
        }
        // toArray with a presized array fills that array, which then becomes the varargs of
        // makeSceneTransitionAnimation.
        if (!present.isEmpty() && Build.VERSION.SDK_INT >= 21) {
            @SuppressWarnings("unchecked")
            Pair<View, String>[] pairs = present.toArray(new Pair[present.size()]);
            from.startActivity(intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(from, pairs).toBundle());
        } else {
            from.startActivity(intent);
        }
        AdLoader.showInterstitial(from);
    }
}
