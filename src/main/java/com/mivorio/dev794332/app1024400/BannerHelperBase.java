/*
 * Declares the hooks a banner helper implements: an availability check, two ways to load a content
 * ad (into a given view, or into a group at a position) and the banner's height.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers. AdLoader asks them in order to load a content ad into a layout.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isAvailable();

    protected abstract boolean loadIntoView(Activity activity, View view);

    public abstract boolean loadIntoGroup(Activity activity, ViewGroup group, int position);

    protected abstract int getBannerHeight();
}
