package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (no ad network here): callbacks the app overrides,
 * all empty by default.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
