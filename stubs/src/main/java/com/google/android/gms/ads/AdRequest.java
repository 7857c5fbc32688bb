/*
 * Stand-in for Google Play services' ad request: ads are not rebuilt here.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Takes no settings, unlike Play services' builder.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
