// Stand-in for the ad service (com.google.android.gms.ads), which can't be had here: the status
// that initialization hands its listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
