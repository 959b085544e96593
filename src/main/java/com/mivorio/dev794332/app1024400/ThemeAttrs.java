/*
 * Static helpers that resolve theme attributes into resource ids and colours, each recycling the
 * TypedArray it reads. obtainActivityAttributes and getResourceId(TypedArray, int) form a pair:
 * the first styles ACTIVITY_ATTRS against an activity's theme, the second picks one value by its
 * position and recycles the array, so it may be called only once per array.
 */
package com.mivorio.dev794332.app1024400;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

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
            // getThemeResource is 0 when the manifest gives the activity no theme of its own,
            // which also sends the call to the context's theme.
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
        // An attribute's index in ACTIVITY_ATTRS is its index in the styled array; an attribute
        // not listed leaves resId at 0.
        for (int i = 0; i < ACTIVITY_ATTRS.length; i++) {
            if (ACTIVITY_ATTRS[i] == attr) {
                resId = attributes.getResourceId(i, 0);
            }
        }
        // Recycled here, so the caller must not read the array afterwards.
        attributes.recycle();
        return resId;
    }

    /**
     * The resource a theme attribute of the context points to (e.g. R.attr.toolbar_theme), 0 when
     * unset.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        int resId = attributes.getResourceId(0, 0);
        attributes.recycle();
        return resId;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The control colour of the theme: its primary text colour.
     */
    static int getPrimaryColor(Context themedContext) {
        // 0 when the theme leaves textColorPrimary unset.
        return getColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of controls that are off: the theme's secondary text colour, a dimmer form of the
     * primary; primaryColor when the theme gives none.
     */
    static int getSecondaryColor(Context themedContext, int primaryColor) {
        TypedArray attributes = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // primaryColor is the default, used only when the attribute is missing.
        int color = attributes.getColor(0, primaryColor);
        attributes.recycle();
        return color;
    }

    /**
     * The colour value of a theme attribute (e.g. R.attr.colorPrimary), 0 when unset.
     */
    static int getColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
