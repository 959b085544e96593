/*
 * Wraps the AppLovin SDK as an interstitial helper. loadInterstitial creates a dialog, registers
 * this object as its load and display listener and requests an interstitial ad. The SDK callbacks
 * then either store the received ad, or clear all state and report the load failure.
 * showInterstitial renders the stored ad only when both the dialog and the ad are present, and
 * hiding the ad clears both and notifies dismissal and closing. Static helpers start the SDK and
 * forward the user's consent, keeping the last value sent in default shared preferences.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase
		implements AppLovinAdDisplayListener, AppLovinAdLoadListener {
	private String appKey = null;
	private AppLovinInterstitialAdDialog interstitialDialog;
	private AppLovinAd loadedAd;

	public AppLovinInterstitialHelper(String appKeyAppLovin) {
		appKey = appKeyAppLovin;
		new StringBuilder().append("AppLovinInterstitialHelper - applovin interstitial app key ").append(appKey);
	}

	@Override
	protected boolean isAvailable() {
		// Availability comes from the shared network registry under the "applovin" key and is
		// checked again before each load and each show.
		return AdNetworks.getInstance().isEnabled("applovin");
	}


	@Override
	protected int getType() {
		return InterstitialType.APPLOVIN_TYPE;
	}

	static void initSdk(Context context) {
		if (context == null) {
			return;
		}
		AppLovinSdk.initializeSdk(context);
	}

	// Passes the consent to AppLovin only when it differs from the stored value.
	static void setUserConsent(Context context, boolean userConsent) {
		if (context == null) {
			return;
		}
		boolean changeUserState = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("applovin_consent")) {
			// With a stored true and a new false, changeUserState becomes true; when the values
			// are equal it is false and nothing is sent or written.
			changeUserState = !(prefs.getBoolean("applovin_consent", true) == userConsent);
		}
		if (!changeUserState) {
			return;
		}
		AppLovinPrivacySettings.setHasUserConsent(userConsent, context);
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("applovin_consent", userConsent)
				.apply();
	}

	@Override
	protected boolean isLoaded() {
		// Both parts are needed: the dialog comes from loadInterstitial, but the ad only arrives
		// later through adReceived.
		return interstitialDialog != null && loadedAd != null;
	}

	@Override
	protected boolean loadInterstitial(Activity activity) {
		boolean result = false;
		if (activity != null && isAvailable()) {
			AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
			interstitialDialog = AppLovinInterstitialAd.create(sdk, activity);
			if (interstitialDialog != null) {
				interstitialDialog.setAdLoadListener(this);
				interstitialDialog.setAdDisplayListener(this);
				sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
			}
			// True means the request was started, not that an ad arrived; adReceived or
			// failedToReceiveAd reports the outcome later.
			if (interstitialDialog != null) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected boolean showInterstitial(Activity activity) {
		if (isAvailable()) {
			if (interstitialDialog != null) {
				if (loadedAd != null) {
					prepareShow(activity);
					interstitialDialog.showAndRender(loadedAd);
					return true;
				} else {
					Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
				}
			} else {
				Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
			}
		}
		return false;
	}

	@Override
	protected void releaseInterstitial() {
		interstitialDialog = null;
		loadedAd = null;
	}

	@Override
	protected void cleanUp() {
		interstitialDialog = null;
		loadedAd = null;
	}

	@Override
	public void adDisplayed(AppLovinAd appLovinAd) {

	}

	@Override
	public void adHidden(AppLovinAd appLovinAd) {
		interstitialDialog = null;
		loadedAd = null;
		// Clearing first makes isLoaded return false before the notifications run.
		notifyDismissed();
		notifyClosed();
	}

	@Override
	public void adReceived(AppLovinAd appLovinAd) {
		loadedAd = appLovinAd;
		checkAppKey();
	}

	@Override
	public void failedToReceiveAd(int errorCode) {
		checkAppKey();
		interstitialDialog = null;
		loadedAd = null;
		notifyLoadFailed();
	}

	private void checkAppKey() {
		"".equals(appKey);
	}

	@Override
	public String getNetworkName() {
		return "applovin";
	}
}
