/*
 * Loads on the next main-thread turn and shows a dialog with the unit ID.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial, which is not served here: loadAd keeps
 * the request and is loaded once the main thread has run; show opens a plain dialog reading "Ad".
 */
public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdRequest lastAdRequest;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        lastAdRequest = adRequest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Opens even when nothing is loaded, where the SDK shows nothing.
     */
    public void show() {
        Dialog ad = new Dialog(context);
        TextView text = new TextView(context);
        text.setText("Ad " + adUnitId);
        ad.setContentView(text);
        ad.show();
        loaded = false;
    }

    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }
}
