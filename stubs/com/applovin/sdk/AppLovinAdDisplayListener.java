/* STAND-IN: AppLovin SDK (not served); only what AppLovinInterstitialHelper calls, no network. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
