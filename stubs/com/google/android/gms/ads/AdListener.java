/* Stand-in for the Google Mobile Ads SDK: no served version has LoadAdError, and an ad network is
 * not rebuilt here. It loads no ad, so the app keeps its in-house banner. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }
}
