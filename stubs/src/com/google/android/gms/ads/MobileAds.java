/*
 * Ad setup entry point; initialize does nothing here.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK's entry point, which is not served here: there is no ad
 * network to set up.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
