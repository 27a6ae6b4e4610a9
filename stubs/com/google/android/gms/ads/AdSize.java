// Stand-in for the ad service's banner size: every banner is 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private static final int BANNER_HEIGHT_DP = 50;

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize();
    }

    public int getHeightInPixels(Context context) {
        return Math.round(BANNER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
