// Stand-in for Google Mobile Ads' legacy InterstitialAd, which no registry here serves: a request
// is only logged, nothing loads and no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("InterstitialAd", "loadAd: no ad is served by this stand-in");
    }
}
