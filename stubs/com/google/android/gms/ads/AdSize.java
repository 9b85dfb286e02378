package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize (no ad network here): only the size the app names.
 */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
