package com.mivorio.dev794332.app1024400;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * Reads theme attributes.
 */
final class ThemeAttrs {
    /**
     * The attributes obtainActivityAttributes reads, in array order.
     */
    private static final int[] ACTIVITY_ATTRS = {R.attr.app_bar_layout};

    private ThemeAttrs() {
    }

    /**
     * The styled attributes of the theme of the activity named, or of the context's theme when
     * the activity is unknown.
     */
    static TypedArray obtainActivityAttributes(Context context, String activityClassName) {
        int theme = 0;
        try {
            theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activityClassName), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the context's theme
        }
        return theme != 0 ? context.obtainStyledAttributes(theme, ACTIVITY_ATTRS)
                : context.obtainStyledAttributes(ACTIVITY_ATTRS);
    }

    /**
     * The resource id the attribute holds in the array, 0 when missing; recycles the array.
     */
    static int getResourceId(TypedArray attributes, int attr) {
        int resId = 0;
        for (int i = 0; i < ACTIVITY_ATTRS.length; i++) {
            if (ACTIVITY_ATTRS[i] == attr) {
                resId = attributes.getResourceId(i, 0);
            }
        }
        attributes.recycle();
        return resId;
    }
}
