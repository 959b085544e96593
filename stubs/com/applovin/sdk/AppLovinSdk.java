/* STAND-IN: AppLovin SDK (not served); only what AppLovinInterstitialHelper calls, no network. */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinSdk {
    static final String TAG = "AppLovinSdk";

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinAdService adService;

    private AppLovinSdk(Context context) {
        this.context = context;
        adService = new AppLovinAdService(context);
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
        // Only creates the instance and logs, whereas the SDK's initializeSdk starts its own
        // network initialization.
        Log.i(TAG, "initialized");
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
