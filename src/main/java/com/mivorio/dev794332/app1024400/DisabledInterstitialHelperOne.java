/*
 * Interstitial helper of the disabled type that does nothing. It is never available or loaded,
 * load and show requests return false without touching the activity, and release has no effect.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;

public final class DisabledInterstitialHelperOne extends InterstitialHelperBase {
    @Override
    protected int getType() {
        return InterstitialType.DISABLED_TYPE;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean loadInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected void releaseInterstitial() {

    }
}
