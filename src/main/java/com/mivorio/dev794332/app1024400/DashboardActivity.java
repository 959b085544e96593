/*
 * Builds a dashboard screen from abstract hooks. onCreate sets an optional window background,
 * sizes a RecyclerView grid from the screen width in dp, adds equal spacing around each cell,
 * attaches the subclass's adapter and optionally loads a content ad. getSpanCount turns the width
 * and orientation into a column count within the subclass's limits. When enabled, a share menu
 * item sends the app name as plain text through a chooser.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of the dashboards: a grid of the items that open the app's screens, laid out from the
 * getLayout and getDecoration hooks of the subclass.
 */
public abstract class DashboardActivity extends MivorioActivity {

    /**
     * True on API 21 and above, the first level with shared element transitions; subclasses may
     * change it.
     */
    protected boolean useSharedElementTransitions = Build.VERSION.SDK_INT >= 21;

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutStyle();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isShareActionEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    public abstract String[] getClassNamesArray(android.content.Context context);

    protected abstract DashboardAdapter createAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the flag and a nonzero id are required, since 0 is never a valid resource id.
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The width in dp is pixels divided by density: 1080 px at density 3.0 gives 360 dp.
        recyclerView.setLayoutManager(new GridLayoutManager(this,
                getSpanCount(metrics.widthPixels / metrics.density, landscape)));
        // The decoration size is in dp and is rounded to pixels; for example, 4 dp at density
        // 2.625 is 10.5, which rounds to 11 px.
        final int spacing = Math.round(getDecorationSize() * metrics.density);
        if (getDecorationType() != 0 && spacing > 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                        RecyclerView.State state) {
                    // Each cell gets the spacing on all four sides, so two neighbouring cells end
                    // up twice the spacing apart.
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            });
        }
        recyclerView.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /**
     * Spans for a screen widthDp wide: as many cells of at least the minimum span size as fit,
     * enough that none is wider than the maximum span size (0 = no maximum), kept within the
     * span limits of the orientation.
     */
    int getSpanCount(float widthDp, boolean landscape) {
        // Example: 360 dp wide, minimum size 100, maximum size 100, portrait limit 4, minimum
        // spans 2. 360/100 truncates to 3, ceil(3.6) = 4 raises it to 4, min(4, 4) = 4 and max(2,
        // 4) = 4.
        int spans = (int) (widthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
        }
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // When the two conflict, the minimum number of spans wins over the orientation's maximum.
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        if (isShareActionEnabled()) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, flag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            // The shared text is only the app name, and the chooser lets the user pick the
            // receiving app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
