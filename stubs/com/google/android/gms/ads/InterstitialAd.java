// Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt: it lets the
// app's ad code run and logs what it was asked to do.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad. Loading marks it loaded and tells the listener; show() stands for the user
 * seeing the ad and closing it, which the listener hears.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial " + adUnitId + " loadAd: " + request);
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("Ads", "interstitial " + adUnitId + " show");
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
