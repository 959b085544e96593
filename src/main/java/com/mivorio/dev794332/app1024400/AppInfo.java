/*
 * Resolves the app's label for share texts. It prefers the label's string resource and falls back
 * to the label the package manager loads.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;

/**
 * The app's name for share texts that have no track to name.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label, 0 when the label is not a resource.
     */
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int labelRes) {
        // 0 means the label has no resource id, so the package manager supplies it instead.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
