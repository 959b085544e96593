/*
 * Base class for interstitial ad helpers. Subclasses implement loading, showing and releasing, and
 * report outcomes through the protected notify methods. Those methods forward each outcome to the
 * single Listener set by setListener, and drop it when no listener is set.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;

/**
 * Base of the interstitial helpers. AdLoader loads and shows through it and hears back through
 * the listener.
 */
public abstract class InterstitialHelperBase {

    interface Listener {
        void onLoadFailed(InterstitialHelperBase helper);

        void onDismissed(InterstitialHelperBase helper);

        void onClosed(InterstitialHelperBase helper);
    }

    private Listener listener;

    /**
     * A later call replaces the earlier listener; only one is kept.
     */
    void setListener(Listener listener) {
        this.listener = listener;
    }

    protected abstract boolean isAvailable();

    protected abstract int getType();

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void releaseInterstitial();

    /**
     * Empty by default, so a subclass overrides it only when it needs to.
     */
    protected void cleanUp() {
    }

    public String getNetworkName() {
        return "";
    }

    /**
     * Called right before the ad covers the activity. Nothing in this app needs preparing.
     */
    protected void prepareShow(Activity activity) {
    }

    /**
     * Each notify method checks for null itself, so subclasses may call them before setListener.
     */
    protected void notifyLoadFailed() {
        if (listener != null) {
            listener.onLoadFailed(this);
        }
    }

    protected void notifyDismissed() {
        if (listener != null) {
            listener.onDismissed(this);
        }
    }

    protected void notifyClosed() {
        if (listener != null) {
            listener.onClosed(this);
        }
    }
}
