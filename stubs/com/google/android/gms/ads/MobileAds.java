// Stand-in for com.google.android.gms.ads.MobileAds (AdMob, play-services-ads), which is not served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    // Nothing to set up: the stand-in's AdView asks no server.
    public static void initialize(Context context, String applicationCode) {
    }
}
