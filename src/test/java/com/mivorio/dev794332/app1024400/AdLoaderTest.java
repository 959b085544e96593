/*
 * Robolectric tests of AdLoader's interstitials, observed through what the AppLovin SDK logs under
 * its tag and through the AppLovin helper's loaded state. Each test calls AdLoader.init first,
 * opens the dashboard so its delayed load runs, then launches a screen through ActivityLauncher or
 * resumes ads.
 */
package com.mivorio.dev794332.app1024400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Messages logged under the AppLovinSdk tag since the last ShadowLog.clear, in logging order.
     */
    private static List<String> sdkLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLovinSdk")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The AppLovin helper among AdLoader.interstitials, or null when none is registered.
     */
    private static AppLovinInterstitialHelper appLovin() {
        for (InterstitialHelperBase helper : AdLoader.interstitials) {
            if (helper instanceof AppLovinInterstitialHelper) {
                return (AppLovinInterstitialHelper) helper;
            }
        }
        return null;
    }

    /**
     * Starts the dashboard and advances the main looper by one second so the delayed ad load it
     * posts runs before the test checks anything.
     */
    private static Dashboard_000 openDashboard() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // onDelayedAdLoad loads the interstitials
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dashboard;
    }

    @Test
    public void openingAScreenFromTheDashboardShowsTheLoadedInterstitialAndLoadsTheNext() {
        AdLoader.init(app);
        Dashboard_000 dashboard = openDashboard();
        assertTrue(appLovin().isLoaded());
        View adLayout = dashboard.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, adLayout.getVisibility());

        // Clearing the log first makes the next check see only what launching does.
        ShadowLog.clear();
        ActivityLauncher.launch(dashboard, Dashboard_000.class.getName());

        assertNotNull(shadowOf(dashboard).getNextStartedActivity());
        // displayed, hidden (dismissed and closed), then the next one loaded
        assertEquals("[ad displayed, ad loaded]", sdkLog().toString());
        assertTrue(appLovin().isLoaded());
    }

    @Test
    public void aFailedLoadLeavesNothingToShowAndIsLoadedAgainOnResume() {
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the load fails, so nothing is loaded to show when the screen
        // opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdLoader.init(app);
        Dashboard_000 dashboard = openDashboard();
        assertFalse(appLovin().isLoaded());

        // The screen still starts even though no ad was displayed.
        ActivityLauncher.launch(dashboard, Dashboard_000.class.getName());
        assertNotNull(shadowOf(dashboard).getNextStartedActivity());
        assertFalse(sdkLog().contains("ad displayed"));

        // Restoring the saved network before resumeAds lets the reload succeed.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AdLoader.resumeAds();
        assertTrue(appLovin().isLoaded());
    }

    @Test
    public void consentIsPassedOnOnlyWhenItChanged() {
        AdLoader.init(app);
        // A second init with unchanged consent logs no second consent message.
        AdLoader.init(app);
        assertEquals(1, count("user consent true"));

        // Changing the stored consent makes the next init pass consent on again, raising the count
        // to 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("applovin_consent", false).commit();
        AdLoader.init(app);
        assertEquals(2, count("user consent true"));
    }

    /**
     * Counts log messages exactly equal to the given one.
     */
    private static int count(String message) {
        int n = 0;
        for (String m : sdkLog()) {
            if (m.equals(message)) {
                n++;
            }
        }
        return n;
    }
}
