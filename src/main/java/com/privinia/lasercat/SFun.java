package com.privinia.lasercat;

import android.content.Context;

/**
 * Helper that MainActivity creates at start. The first commit calls nothing on it beyond its
 * constructor.
 */
public class SFun {

    public SFun(Context context) {
    }
}
