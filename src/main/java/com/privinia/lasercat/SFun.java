package com.privinia.lasercat;

import android.content.Context;

/**
 * Helper that MainActivity creates at start. Nothing calls it beyond its constructor.
 */
public class SFun {

    public SFun(Context context) {
    }
}
