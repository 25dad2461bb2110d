package com.briravik.otr_kotlin;

import android.content.Context;
import android.os.Handler;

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
     * Created on the constructing thread, so delayed retries run on that thread's looper.
     */
    private Handler handler = new Handler();

    Advertising(MainActivity mainActivity) {
        Context applicationContext = mainActivity.getApplicationContext();
        AdView adView = (AdView) mainActivity.findViewById(R.id.admobAdView);
        this.admobAdView = adView;
        // No ads are shown under this package name
        if (applicationContext.getPackageName().equals("com.otrplayer")) {
            // 8 is View.GONE: the ad view and its enclosing layout take no space when ads are off.
            this.admobAdView.setVisibility(8);
            mainActivity.findViewById(R.id.adLayout).setVisibility(8);
            return;
        }
        setupAdmobAds(applicationContext, adView);
        this.admobAdView.setVisibility(0);
        tryToShowAnAd(0);
    }

    private void tryToShowAnAd(int i) {
        // A positive value is a delay in milliseconds; the retry runs with 0, so it loads without
        // further delay.
        if (i > 0) {
            UtilitiesKt.log("Advertising: delaying " + i);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Advertising.this.tryToShowAnAd(0);
                }
            }, (long) i);
            return;
        }
        showAdMobAd();
    }

    private void setupAdmobAds(Context context, final AdView adView) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public final void onInitializationComplete(InitializationStatus initializationStatus) {
                // The listener is attached only after initialization completes.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        UtilitiesKt.log("Advertising: admob onAdLoaded");
                        // A successful load clears the failure count.
                        Advertising.this.failCount = 0;
                    }
                });
            }
        });
    }

    private void showAdMobAd() {
        UtilitiesKt.log("Advertising: calling admobAdView.loadAd");
        // 0 is View.VISIBLE, set again before every load.
        this.admobAdView.setVisibility(0);
        AdView adView = this.admobAdView;
        AdRequest adRequestBuild = new AdRequest.Builder().build();
        adView.loadAd(adRequestBuild);
    }
}
