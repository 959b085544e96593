/*
 * Keeps the ad helpers in static arrays that init fills, plus a requested set that marks
 * interstitial helpers with a load under way or an ad waiting. loadInterstitials adds a helper to
 * the set before asking it to load, and removes it when that call returns false. The shared
 * listener removes it on a failed load or a dismissal, which lets the next loadInterstitials ask
 * it again. The last activity seen is held weakly, so a reload after a close can reach it without
 * keeping a finished activity in memory. Until init runs, the arrays are empty and no helper is
 * called.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Owns the ad helpers. Activities load their content ad and, in onDelayedAdLoad, the
 * interstitials through it; the dashboard shows a loaded interstitial when it opens a screen. A
 * closed interstitial is loaded again at once, a failed one with the next delayed ad load or
 * resumeAds.
 */
final class AdLoader {
    private static AdConfig config;
    static BannerHelperBase[] banners = new BannerHelperBase[0];
    static InterstitialHelperBase[] interstitials = new InterstitialHelperBase[0];

    /** Helpers with a load requested or an ad loaded. */
    private static final Set<InterstitialHelperBase> requested = new HashSet<>();
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private static final InterstitialHelperBase.Listener listener = new InterstitialHelperBase.Listener() {
        @Override
        public void onLoadFailed(InterstitialHelperBase helper) {
            // Leaving the set and cleaning up means the next loadInterstitials asks this helper
            // again.
            requested.remove(helper);
            helper.cleanUp();
        }

        @Override
        public void onDismissed(InterstitialHelperBase helper) {
            // The ad is released and the helper leaves the set; the reload itself starts in
            // onClosed.
            requested.remove(helper);
            helper.releaseInterstitial();
        }

        @Override
        public void onClosed(InterstitialHelperBase helper) {
            // Reloads every free helper for the activity seen last, and does nothing if that
            // activity has been collected.
            loadInterstitials(lastActivity.get());
        }
    };

    private AdLoader() {
    }

    static void init(Application app) {
        config = AdConfig.InstanceHolder.instance;
        AdNetworks.init(app);
        banners = new BannerHelperBase[] { new DisabledBannerHelperOne(), new DisabledBannerHelperTwo(),
                new DisabledBannerHelperThree(), new DisabledBannerHelperFour() };
        interstitials = new InterstitialHelperBase[] { new DisabledInterstitialHelperOne(),
                new DisabledInterstitialHelperTwo(), new DisabledInterstitialHelperThree(),
                new AppBrainInterstitialHelper(),
                new AppLovinInterstitialHelper(app.getString(R.string.applovin_app_key)) };
        // The set holds helper objects, so entries from an earlier init would point at helpers
        // that the new arrays no longer contain.
        requested.clear();
        for (InterstitialHelperBase helper : interstitials) {
            helper.setListener(listener);
        }
        // The AppLovin SDK is started and given the consent flag from resources only when
        // "applovin" is listed as enabled. Its helper is created either way.
        if (AdNetworks.getInstance().isEnabled("applovin")) {
            AppLovinInterstitialHelper.initSdk(app);
            AppLovinInterstitialHelper.setUserConsent(app,
                    app.getResources().getBoolean(R.bool.applovin_user_consent));
        }
    }

    /**
     * Loads a content ad into the container (may be null) through the first banner helper that
     * takes it; the container stays hidden when none does.
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            boolean loaded = false;
            // isAvailable is checked first, so an unavailable helper is never asked to load. The
            // loop ends at the first helper that reports a load.
            for (int i = 0; i < banners.length && !loaded; i++) {
                loaded = banners[i].isAvailable() && banners[i].loadIntoGroup(activity, container, 0);
            }
            container.setVisibility(loaded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads again what is not loaded, for the activity that last loaded ads.
     */
    static void resumeAds() {
        loadInterstitials(lastActivity.get());
    }

    /**
     * Shows the first loaded interstitial over the activity. ActivityLauncher calls it when the
     * dashboard opens a screen.
     */
    static void showInterstitial(Activity activity) {
        lastActivity = new WeakReference<>(activity);
        for (InterstitialHelperBase helper : interstitials) {
            // Array order sets precedence. A helper that is loaded but fails to show lets the next
            // one try.
            if (helper.isAvailable() && helper.isLoaded() && helper.showInterstitial(activity)) {
                return;
            }
        }
    }

    /**
     * Loads each available interstitial that has no load requested or ad loaded.
     */
    static void loadInterstitials(Activity activity) {
        if (activity == null) {
            return;
        }
        lastActivity = new WeakReference<>(activity);
        for (InterstitialHelperBase helper : interstitials) {
            if (helper.isAvailable() && !requested.contains(helper)) {
                // Added before the load call, so a failure reported from inside loadInterstitial
                // finds the helper in the set and removes it through the listener.
                requested.add(helper);
                if (!helper.loadInterstitial(activity)) {
                    requested.remove(helper);
                }
            }
        }
    }
}
