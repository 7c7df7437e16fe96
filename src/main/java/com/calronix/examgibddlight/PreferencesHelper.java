/*
 * Keeps the ad-free state in a static flag backed by private preferences. savePurchase writes
 * both, so the flag and the stored value agree without another loadSettings.
 */
package com.calronix.examgibddlight;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the in-app purchases in the "settings" preferences. Only a saved purchase turns ads
 * off; loadSettings must run before isAdsDisabled is read.
 */
public class PreferencesHelper {
	public static final String APP_PREFERENCES = "settings";

	public enum Purchase { DISABLE_ADS }

	public static boolean adsDisabled = false;

	public static void loadSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// The key is "purchase_" plus the enum constant's name, "purchase_DISABLE_ADS", the same
		// key savePurchase writes.
		adsDisabled = preferences.getBoolean("purchase_" + Purchase.DISABLE_ADS, false);
	}

	public static boolean isAdsDisabled() {
		return adsDisabled;
	}

	public static void savePurchase(Context context, Purchase purchase, boolean purchased) {
		SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean("purchase_" + purchase, purchased);
		// apply writes in the background; the static flag is set at once, so readers see the
		// change before the write lands.
		editor.apply();
		if (purchase == Purchase.DISABLE_ADS)
			adsDisabled = purchased;
	}
}
