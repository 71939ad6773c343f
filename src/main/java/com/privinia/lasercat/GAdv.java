/*
 * Loads ads for the hosting activity: an interstitial that reloads after each close, and a banner
 * in the activity's bottom ad view. The context must be an Activity whose layout is already set,
 * because the constructor casts it and looks up the banner view.
 */
package com.privinia.lasercat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv extends Application{

    Activity activity;
    private static String TAG = "GAdv";
    private Context myActivity;
    public InterstitialAd interstitial;

    public GAdv(Context context) {

        myActivity = context;
        activity = (Activity) myActivity;

        // Create the interstitial.
        interstitial = new InterstitialAd(myActivity);
        interstitial.setAdUnitId(myActivity.getString(R.string.adv_inter));

        AdRequest.Builder builder = new AdRequest.Builder();
        // Every id in this resource array is registered as a test device on both requests.
        String[] id = myActivity.getResources().getStringArray(R.array.devices_id);
        int i = 0;
        for (i = 0; i < id.length; i++) {
            builder.addTestDevice(id[i]);
        }
        final AdRequest adRequest = builder.build();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                // Reloading on close lets a later showAD find a loaded ad.
                interstitial.loadAd(adRequest);
            }
        });

        interstitial.loadAd(adRequest);

        AdView adView_bottom = activity.findViewById(R.id.adv_bottom);
        AdRequest.Builder builder1 = new AdRequest.Builder();
        for (i = 0; i < id.length; i++) {
            builder1.addTestDevice(id[i]);
        }
        adView_bottom.loadAd(builder1.build());
    }

    /**
     * After the delay in milliseconds, the ad is shown only if loaded; otherwise nothing happens.
     */
    public void showAD(int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        },delay);
    }
}
