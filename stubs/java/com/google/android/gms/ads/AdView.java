// Stand-in for the Google Play services ads client: a banner view that stays empty and GONE.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * No check that size and unit id were set, unlike the library.
     */
    public void loadAd(AdRequest request) {
    }
}
