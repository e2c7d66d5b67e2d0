/* Stand-in for the Google Mobile Ads SDK: no served version has LoadAdError, and an ad network is
 * not rebuilt here. It loads no ad, so the app keeps its in-house banner. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
