package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's entry point, with only the member the app calls. It reaches no ad
 * server: it logs the initialisation.
 */
public class StartAppSDK {

    public static void init(Context context, String developerId, String appId, boolean returnAds) {
        Log.i("StartAppSDK", "initialised for app " + appId);
    }

}
