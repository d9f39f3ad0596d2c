/*
 * A text view whose loadAd always succeeds: it needs no ad size or unit ID and never calls
 * onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's banner, which is not served here. loadAd keeps the
 * request and, on the main thread, turns the view into a plain grey band that reads "Ad" and
 * reports a loaded ad.
 */
public class AdView extends TextView {
    private AdListener adListener;
    private AdRequest lastAdRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        lastAdRequest = adRequest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setText("Ad");
                setBackgroundColor(Color.LTGRAY);
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }
}
