/*
 * Gives YuvImage.compressToJpeg a Java body for NV21 data. Each pixel in the rect gets an opaque
 * RGB colour from its luma byte and from the chroma pair its 2x2 block shares. The colours become
 * a bitmap that Bitmap.compress writes as JPEG at the given quality.
 */
package com.privinia.lasercat;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the device's native NV21 to JPEG encoder behind YuvImage, which Robolectric does
 * not have: it turns the NV21 bytes into colours and lets Bitmap.compress write the JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage real;

    /**
     * Bounds to 0..255, then truncates: 254.9 gives 254.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int width = real.getWidth();
        byte[] data = real.getYuvData();
        int[] colors = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = data[y * width + x] & 0xff;
                // Chroma starts after width * height luma bytes, and each pair of rows shares one
                // row of V,U pairs: pixel (5, 3) reads index width * height + width + 4.
                int chroma = width * real.getHeight() + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                // JPEG's YCbCr to RGB coefficients: red from V, blue from U and green from both,
                // with each channel clamped.
                colors[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000
                        | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8
                        | clamp(luma + 1.772 * u);
            }
        }
        // Returns compress's own success flag.
        return Bitmap.createBitmap(colors, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
