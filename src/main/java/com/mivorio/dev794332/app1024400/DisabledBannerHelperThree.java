/*
 * Banner helper with no network behind it. It is always unavailable, loadIntoView and
 * loadIntoGroup always report failure, and it takes up zero height.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledBannerHelperThree extends BannerHelperBase {
    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean loadIntoView(Activity activity, View view) {
        return false;
    }

    @Override
    public boolean loadIntoGroup(Activity activity, ViewGroup group, int position) {
        return false;
    }

    @Override
    protected int getBannerHeight() {
        return 0;
    }
}
