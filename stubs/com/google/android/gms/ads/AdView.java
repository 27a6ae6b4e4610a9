// Stand-in for the ad service's banner view (no ad service is rebuilt here): an empty view that
// takes the place and size the app gives it and serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** The app gives the view its height from the same AdSize when it adds it. */
    public void setAdSize(AdSize adSize) {
    }

    /** Serves no ad: the banner stays empty. */
    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
