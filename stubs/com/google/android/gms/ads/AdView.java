// Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt: it lets the
// app's ad code run and logs what it was asked to do.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/** The banner: shows a plain grey box marked "Ad" and logs each request it loads. */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner loadAd: " + request);
    }
}
