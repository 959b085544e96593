/*
 * Holds the network names from a string-array resource and answers whether a given name is among
 * them. getInstance returns null until init has run.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The ad networks the app enables, named in R.array.ad_networks_enabled. AdLoader.init reads them.
 */
final class AdNetworks {
    private static AdNetworks instance;

    private final List<String> enabled;

    private AdNetworks(Context context) {
        enabled = Arrays.asList(context.getResources().getStringArray(R.array.ad_networks_enabled));
    }

    static void init(Context context) {
        instance = new AdNetworks(context);
    }

    static AdNetworks getInstance() {
        return instance;
    }

    /**
     * An exact, case-sensitive match against the resource entries.
     */
    boolean isEnabled(String networkName) {
        return enabled.contains(networkName);
    }
}
