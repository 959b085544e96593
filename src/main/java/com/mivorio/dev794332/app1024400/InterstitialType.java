/*
 * Int constants that the interstitial helpers return from getType, with 0 for a disabled helper.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Types the interstitial helpers report from getType().
 */
final class InterstitialType {
    static final int DISABLED_TYPE = 0;
    static final int APPLOVIN_TYPE = 1;

    private InterstitialType() {
    }
}
