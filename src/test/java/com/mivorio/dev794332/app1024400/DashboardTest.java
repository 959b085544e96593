/*
 * Checks Dashboard_000's grid. It covers the toolbar title, the five items built from
 * activity_000_titles with their images, and each tap launching the class at the same position of
 * activity_000_classes with transition options. It also checks that a position past the end is
 * ignored and that the span count keeps to its limits. Each test starts a fresh dashboard.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so the
     * recycler's view holders exist when the tests look them up.
     */
    private static Dashboard_000 startDashboard() {
        return Robolectric.buildActivity(Dashboard_000.class).setup().get();
    }

    @Test
    public void opensOnTheDashboardWithATitledToolbarAndFiveItems() {
        Dashboard_000 dashboard = startDashboard();
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title),
                String.valueOf(dashboard.toolbar.getTitle()));
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The count is fixed at five while the loop below follows the titles array, so adding an
        // item means changing both the array and this number.
        assertEquals(5, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View item = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], String.valueOf(((TextView) item.findViewById(R.id.item_title)).getText()));
            assertNotNull(((ImageView) item.findViewById(R.id.item_image)).getDrawable());
        }
    }

    @Test
    public void tappingAnItemStartsTheActivityListedAtItsPosition() {
        Dashboard_000 dashboard = startDashboard();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
            // IntentForResult keeps the options bundle passed with the launch, which the assertion
            // below needs and a plain started-intent lookup would not give.
            ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
            assertEquals(classes[i], started.intent.getComponent().getClassName());
            // The shared-element pairs travel with the launch as transition options.
            assertNotNull(started.options);
        }
    }

    @Test
    public void aPositionPastTheEndStartsNothing() {
        Dashboard_000 dashboard = startDashboard();
        // Position 5 is one past the last of the five items, and both the parent and the view are
        // null, so the out-of-range case must not touch them.
        dashboard.onItemClick(null, 5, 5, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void launchWithoutSharedElementsCarriesNoOptions() {
        Dashboard_000 dashboard = startDashboard();
        // With the flag off, the launch is expected to be a plain Intent with no transition
        // options.
        dashboard.useSharedElementTransitions = false;
        dashboard.onItemClick(null, 1, 1, null);
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Intent.class, started.intent.getClass());
        // Position 1 of activity_000_classes is expected to name Audio585642.
        assertEquals("com.mivorio.dev794332.app1024400.Audio585642", started.intent.getComponent().getClassName());
        assertNull(started.options);
    }

    @Test
    public void spanCountStaysWithinTheLimitsOfTheOrientation() {
        Dashboard_000 dashboard = startDashboard();
        // 180 dp cells: a narrow screen still gets the minimum of 2 spans.
        assertEquals(2, dashboard.getSpanCount(320, false));
        // In portrait, 1200 would fit six 180-wide cells, yet 3 is expected, so portrait is capped
        // at 3. In landscape, 720/180 gives 4, and 2400/180 would give 13 but is capped at 8.
        assertEquals(3, dashboard.getSpanCount(1200, false));
        assertEquals(4, dashboard.getSpanCount(720, true));
        assertEquals(8, dashboard.getSpanCount(2400, true));
    }
}
