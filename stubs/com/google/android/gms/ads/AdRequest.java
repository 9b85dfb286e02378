package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (no ad network here): an empty request, with only the
 * members the app calls.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
