/*
 * Runs the app's launcher activity under Robolectric with native graphics and reports what it
 * shows, for use by hand rather than as a test. It finds the launcher through the package manager,
 * starts it with the matching intent, lets posted work run, then draws the window to a PNG and
 * prints the title and the visible dashboard items.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (README: "Start"): resolves the launcher activity from the
 * manifest, starts it, saves a screenshot to target/start.png and prints the dashboard's items.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first launcher activity in the package; get(0) throws when the manifest declares
        // none.
        String launcher = launchers.get(0).activityInfo.name;
        System.out.println("Launcher activity: " + launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher);
        Activity activity = Robolectric.buildActivity(type, main.setClassName(RuntimeEnvironment.getApplication(), launcher))
                .setup().get();
        // Twenty rounds of 100 ms looper time plus 50 ms real sleep let both looper-posted tasks
        // and work on other threads finish before the screenshot.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must have been laid out
        // by now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the target folder must exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the item views the RecyclerView has attached are listed, not every adapter item.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Item " + i + ": " + title.getText());
        }
        System.out.println("Screenshot: target/start.png");
    }
}
