/* STAND-IN: AppLovin SDK (not served); only what AppLovinInterstitialHelper calls, no network. */
package com.applovin.sdk;

public interface AppLovinAd {
}
