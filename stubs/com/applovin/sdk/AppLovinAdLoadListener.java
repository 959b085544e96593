/* STAND-IN: AppLovin SDK (not served); only what AppLovinInterstitialHelper calls, no network. */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
