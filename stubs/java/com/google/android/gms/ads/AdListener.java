// Stand-in for the ad service (com.google.android.gms.ads), which can't be had here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
