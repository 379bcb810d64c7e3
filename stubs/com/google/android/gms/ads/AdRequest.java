// Stand-in for com.google.android.gms.ads.AdRequest (AdMob, play-services-ads), which is not served.
package com.google.android.gms.ads;

public class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
