/*
 * Lifecycle order matters here: onCreate runs the subclass's setContentView() hook before it looks
 * up R.id.toolbar, and onPostCreate reports that there is no swatch. onStart and onStop post and
 * withdraw a single delayed ad-load Runnable. Up opens Dashboard_000 and finishes the screen, but
 * only where a subclass makes isParentReachable() return true.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: puts the content in place through the setContentView() hook, sets up the
 * toolbar and Up navigation, and asks for the delayed ad load after start.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * How long after start onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    protected Toolbar toolbar;

    private final Handler handler = new Handler();
    /**
     * Kept as one instance so onStop can remove exactly the callback that onStart posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether Up from an activity reaches its parent: the activity's class is listed among
     * the classes its parent dashboard opens.
     */
    public static class ActivityConfig {
        public ActivityConfig() {
        }

        /**
         * True only for the "material" style and a MivorioActivity whose own fully qualified class
         * name appears in getParentClassNamesArray(); any other style, a plain Activity or a null
         * array gives false.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parentClasses = ((MivorioActivity) activity).getParentClassNamesArray();
            return parentClasses != null
                    && Arrays.asList(parentClasses).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds nothing until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the field null; setToolbarTitle checks for
            // that.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // isParentReachable() is false by default, so the Up arrow shows only where a
                // subclass overrides it.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass content is in place now; no toolbar image gives no palette swatch.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every start, so a screen that is started again loads the interstitials again
        // after another 1000 ms.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop() so a screen stopped within the delay never runs
        // onDelayedAdLoad.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Entries are compared with getClass().getName(), so they must be fully qualified class names.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * The palette colour of the toolbar image is known; -1 means none.
     */
    protected void onToolbarSwatchReady(int vibrantSwatch, int windowColor) {
    }

    /**
     * Runs some time after start: loads the interstitials.
     */
    public void onDelayedAdLoad() {
        AdLoader.loadInterstitials(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Ends every screen's menu creation; the screens' own items are in place already.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled only when a parent is reachable; finish() keeps this screen from staying
        // under the dashboard in the back stack.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
