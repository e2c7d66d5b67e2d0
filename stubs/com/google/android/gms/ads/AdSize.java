/* Stand-in for the Google Mobile Ads SDK: no served version has LoadAdError, and an ad network is
 * not rebuilt here. It loads no ad, so the app keeps its in-house banner. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int mWidth, mHeight;

    AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * A banner 50 dp high across the given width in dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeight() {
        return mHeight;
    }

    public int getHeightInPixels(Context context) {
        return (int) (mHeight * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
