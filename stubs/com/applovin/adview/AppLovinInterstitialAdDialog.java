/* STAND-IN: AppLovin SDK (not served); only what AppLovinInterstitialHelper calls, no network. */
package com.applovin.adview;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public final class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        // Loads go through the ad service, which answers its own listener.
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /**
     * Tells the display listener that the ad was displayed, then that it was hidden.
     */
    public void showAndRender(AppLovinAd ad) {
        Log.i("AppLovinSdk", "ad displayed");
        if (displayListener != null) {
            displayListener.adDisplayed(ad);
            // adHidden follows at once with nothing shown, whereas the SDK shows a full-screen ad
            // and calls adHidden only when the user closes it.
            displayListener.adHidden(ad);
        }
    }
}
