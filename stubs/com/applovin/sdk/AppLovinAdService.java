/* STAND-IN: AppLovin SDK (not served); only what AppLovinInterstitialHelper calls, no network. */
package com.applovin.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public final class AppLovinAdService {
    /** Error code of a load without a network connection. */
    static final int NO_NETWORK = -1;

    private final Context context;

    AppLovinAdService(Context context) {
        this.context = context;
    }

    /**
     * Answers with a plain ad object, or with a failure while the device has no network.
     */
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.i(AppLovinSdk.TAG, "ad load failed: no network");
            listener.failedToReceiveAd(NO_NETWORK);
            return;
        }
        Log.i(AppLovinSdk.TAG, "ad loaded");
        // Answers at once, on the caller's thread, with an empty ad, whereas the SDK fetches a
        // real ad over the network.
        listener.adReceived(new AppLovinAd() {
        });
    }
}
