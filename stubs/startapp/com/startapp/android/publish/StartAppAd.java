package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's interstitial ad, with only the members the app calls. It shows no ad:
 * it logs where the SDK would show one.
 */
public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void onBackPressed() {
        Log.i("StartAppAd", "ad shown on back");
    }

    public void onResume() {
    }

}
