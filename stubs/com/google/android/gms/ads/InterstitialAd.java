/*
 * Stand-in for Google Mobile Ads (AdMob), which no registry here serves: a full-screen ad that
 * loads nothing and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}
}
