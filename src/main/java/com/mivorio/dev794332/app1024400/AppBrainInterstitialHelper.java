/*
 * Interstitial helper reported under the name "appbrain" that never loads or shows anything. It is
 * unavailable, of the disabled type and never loaded; load and show return false, and release has
 * no effect.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected int getType() {
        return InterstitialType.DISABLED_TYPE;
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


    @Override
    public String getNetworkName() {
        return "appbrain";
    }

}
