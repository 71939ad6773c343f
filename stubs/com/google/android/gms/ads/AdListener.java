// Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt: it lets the
// app's ad code run and logs what it was asked to do.
package com.google.android.gms.ads;

/** Hears what an ad did. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
