/*
 * Loads banner ads into the activity's ad view, or hides that view and its enclosing layout when
 * the app runs under one package name. The constructor starts the mobile ads SDK, shows the view
 * and starts a load through tryToShowAnAd. That method either loads at once or reposts itself
 * after a delay through a Handler, and a successful load resets the fail counter.
 */
package com.briravik.otr_kotlin;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class Advertising {
    private AdView admobAdView;
    private int failCount = 0;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * object, here the one running the constructor.
     */
    private Handler handler = new Handler();

    Advertising(MainActivity mainActivity) {
        Context applicationContext = mainActivity.getApplicationContext();
        this.admobAdView = mainActivity.findViewById(R.id.admobAdView);
        // No ads are shown under this package name
        if (applicationContext.getPackageName().equals("com.otrplayer")) {
            // The ad view and its enclosing layout take no space when ads are off.
            this.admobAdView.setVisibility(View.GONE);
            mainActivity.findViewById(R.id.adLayout).setVisibility(View.GONE);
            return;
        }
        setupAdmobAds(applicationContext, this.admobAdView);
        this.admobAdView.setVisibility(View.VISIBLE);
        tryToShowAnAd(0);
    }

    /**
     * A positive delay, say 5000, logs it, posts a callback that calls this method again with 0
     * five seconds later, and returns; zero or a negative delay loads at once.
     */
    private void tryToShowAnAd(int delayMillis) {
        if (delayMillis > 0) {
            UtilitiesKt.log("Advertising: delaying " + delayMillis);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Advertising.this.tryToShowAnAd(0);
                }
            }, delayMillis);
            return;
        }
        showAdMobAd();
    }

    private void setupAdmobAds(Context context, final AdView adView) {
        // The ad listener is set only after the SDK reports that initialization is complete; each
        // successful load then sets failCount back to 0.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        UtilitiesKt.log("Advertising: admob onAdLoaded");
                        Advertising.this.failCount = 0;
                    }
                });
            }
        });
    }

    private void showAdMobAd() {
        UtilitiesKt.log("Advertising: calling admobAdView.loadAd");
        // Set visible again before every load.
        this.admobAdView.setVisibility(View.VISIBLE);
        this.admobAdView.loadAd(new AdRequest.Builder().build());
    }
}
